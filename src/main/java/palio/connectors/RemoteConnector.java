package palio.connectors;

import java.io.IOException;
import java.util.Properties;

import palio.PalioException;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * Remote instance PALIO connector.
 */
public class RemoteConnector extends PooledConnector {
    //---PROPERTIES---//
    //user host instance
    protected String host = null;
    protected String remoteInstance = null;
    protected int port = -1;
    protected final String login;
    protected final String password;
    /**
     * One manager creates every connection of this connector. Its logger routes the library's
     * errors and messages into this connector's own log, each with a "RemoteConnector: " prefix.
     */
    protected final ClientManager manager = new ClientManager(
            new torn.netobjects.Logger() {
                public void log(Throwable e) {
                    RemoteConnector.this.logError("RemoteConnector: " + e.getMessage(), e);
                }

                public void log(String msg) {
                    RemoteConnector.this.log("RemoteConnector: " + msg);
                }
            }
    );

    //---METHODS---//
    //constructor
    public RemoteConnector(String url, Properties properties) {
        super(url, properties);
        // parseURL must run before manager.setAddress below, because it is what fills host and
        // port.
        parseURL(url);
        login = properties.getProperty("user");
        password = properties.getProperty("password");
        // The timeout property is in seconds while the manager takes milliseconds, so "30" becomes
        // 30000.
        String timeout = properties.getProperty("timeout");
        if (timeout != null) {
            manager.setSocketTimeout(Integer.parseInt(timeout) * 1000);
        }
        manager.setConnectionType(0);
        manager.setAddress(host, port);
    }

    @Override
    protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
        try {
            // Each call opens a new raw connection. If login fails, that connection is closed
            // before the exception goes on, so a rejected socket is not kept open.
            Connection connection = manager.createConnection();
            try {
                authorizeConnection(connection);
            } catch (PalioException e) {
                connection.close();
                throw e;
            }
            // A PooledConnection passed in by the pool is re-initialised with the new socket and
            // returned. With null, a new NetobjectsConnection wraps the socket instead.
            if (conn != null) {
                ((NetobjectsConnection) conn).init(connection);
                return conn;
            } else {
                return new NetobjectsConnection(this).init(connection);
            }
        } catch (IOException e) {
            // I/O failures while connecting are turned into the connector's configured exception
            // type.
            throw getLogConfiguration().createException(e);
        }
    }

    @Override
    void refreshConnection(PooledConnection connection) throws PalioException, IOException {
        Response resp = (Response) ((NetobjectsConnection) connection)
                .getConnection()
                .sendObject(
                        new Request(null, "refresh", null, null, name)
                );
        Object result = resp.getResult();

        // Any answer other than the string "OK" makes the check fail, and the pool sees it as an
        // exception.
        if (!result.equals("OK")) {
            throw getLogConfiguration().createException(new Exception("Answer wasn't OK: " + result));
        }
    }

    /** Returns some information about connector. */
    public String info() {
        StringBuilder s = new StringBuilder(256);
        info(s);
        return s.toString();
    }

    @Override
    protected void info(StringBuilder s) {
        super.info(s);
        s.append("<td>&nbsp;")
                .append(host)
                .append(':')
                .append(remoteInstance)
                .append(")&nbsp;</td>");
    }

    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("remote://");
    }

    protected void parseURL(String URL) {
        String[] splitted = URL.split("[:/]");
        host = splitted[3];
        port = Integer.parseInt(splitted[4]);
        remoteInstance = splitted[5];
    }

    /**
     * Authorize current connection into remote palio with login and password
     *
     * @param connection connection to remote palio instance
     */
    protected void authorizeConnection(Connection connection) throws PalioException {
        // Without a "user" property no login is sent, and the connection is used as opened.
        if (login == null) {
            return;
        }

        ConnectorLogConfiguration configuration = getLogConfiguration();
        long before = configuration.isTraceRead() ? System.currentTimeMillis() : 0;
        try {
            // The login request carries the credentials and is addressed to the remote instance's
            // "PalioConnector" object, whereas every other request is addressed with this
            // connector's name.
            Response r = (Response) connection.sendObject(new Request(null, "login", new String[]{login, password}, null, remoteInstance + ":PalioConnector"));

            if (!r.wasSuccessful()) {
                throw configuration.createException(new Exception("Authorization failed"));
            }
        } catch (IOException e) {
            logError("Authorization Error", e);
            throw configuration.createException(e);
        } finally {
            // Timing is logged in finally, so failed logins are traced too.
            if (configuration.isTraceRead()) {
                log("AUTHORIZATION", null, 0, 0, -1, System.currentTimeMillis() - before, null);
            }
        }
    }

    private Object sendInternalRequest(Connection connection, String query, Object[] args) throws PalioException, IOException {
        Response resp = (Response) connection.sendObject(new Request(null, query, args, null, name));
        Object result = resp.getResult();

        // On failure the result is cast to Throwable and wrapped, so the remote side must send
        // back the error object.
        if (resp.wasSuccessful()) {
            return result;
        } else {
            throw getLogConfiguration().createException((Throwable) result);
        }
    }

    protected Object sendRequest(String query, Object... args) throws PalioException {
        Object o;
        ConnectorLogConfiguration configuration = getLogConfiguration();
        long before = configuration.isTraceRead() ? System.currentTimeMillis() : 0;
        NetobjectsConnection conn = null;
        try {
            conn = (NetobjectsConnection) getConnection();
            // The return inside try still runs the finally block, so on success too the connection
            // goes back to the pool and the call is traced.
            return sendInternalRequest(conn.getConnection(), query, args);
        } catch (IOException ex) {
            logError("Making reconnect", ex);
            // There is only one retry: a second I/O failure closes the replacement connection and
            // throws.
            conn = (NetobjectsConnection) reconnect(conn, ex);
            try {
                o = sendInternalRequest(conn.getConnection(), query, args);
            } catch (IOException e1) {
                conn.close();
                throw configuration.createException(e1);
            }
        } finally {
            putConnection(conn);
            if (configuration.isTraceRead()) {
                log(query, args, 0, 0, -1, System.currentTimeMillis() - before, null);
            }
        }
        return o;
    }

    /**
     * Invokes method in remote palio instance.
     *
     * @param moduleName module name
     * @param methodName method name
     * @param args       arguments, null is allowed
     */
    public Object invoke(String moduleName, String methodName, Object[] args) throws PalioException {
        // The varargs call packs moduleName, methodName and the args array as three elements, so
        // args travels nested as a single argument of the request.
        return sendRequest("invoke", moduleName, methodName, args);
    }

    /**
     * Invokes code in remote palio instance.
     *
     * @param objectCode palio object code
     * @param args       arguments, null is allowed
     */
    public Object invokeObject(String objectCode, Object[] args) throws PalioException {
        return sendRequest("invokeObject", objectCode, args);
    }
}
