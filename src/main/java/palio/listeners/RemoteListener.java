/*
 * Serves remote clients over a ServerManager connection. Each received object is cast to a Request
 * and routed through dispatchRequest, which checks authorization first. It then runs a whitelisted
 * module method or a whitelisted object of the instance and sends back a Response that echoes the
 * request id and source. A connection becomes authorized by a successful "login" query and stays
 * in the shared authConnections set until the manager reports event 2 for it or the listener is
 * closed. The constructor reads credentials, whitelists, port and resetCounter from the properties
 * and starts the manager, logging startup failures instead of throwing them.
 */
package palio.listeners;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.mina.util.ConcurrentHashSet;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.MethodCaller;

import torn.dynamic.Dynamic;
import torn.dynamic.DynamicInvocationException;
import torn.netobjects.Connection;
import torn.netobjects.ConnectionEvent;
import torn.netobjects.ConnectionListener;
import torn.netobjects.Logger;
import torn.netobjects.ReceiveHandler;
import torn.netobjects.Request;
import torn.netobjects.Response;
import torn.netobjects.ServerManager;

/**
 * This listener listens for remote connections. Client can invoke modules
 * methods and objects.
 */
public final class RemoteListener extends PalioListener {

    public static final String RESPONSE_SOURCE_NAME = "RemoteListener";
    /**
     * Attached to each new connection by the connection listener set up in the constructor; every
     * received object is cast to Request, so any other object type raises a ClassCastException in
     * this callback.
     */
    protected final ReceiveHandler handler = new ReceiveHandler() {

        /*
         * (non-Javadoc)
         * 
         * @see torn.netobjects.ReceiveHandler#objectReceived(torn.netobjects.Connection,
         * java.lang.Object)
         */
        public void objectReceived(Connection conn, Object object) {
            dispatchRequest(conn, (Request) object);
        }
    };
    /**
     * Routes the network layer's log output into this listener's logging: throwables go to
     * logError with their message, plain messages to the inherited log.
     */
    private final ServerManager manager = new ServerManager(new Logger() {

        public void log(Throwable e) {
            logError(e.getMessage(), e);
        }

        public void log(String msg) {
            RemoteListener.super.log(msg);
        }
    });
    /**
     * Connections that passed login; a concurrent set because it is read by the receive handler,
     * changed by the connection listener and cleared by close.
     */
    private final Set<Connection> authConnections = new ConcurrentHashSet<Connection>();

    private final String login;
    private final String password;
    /**
     * Null when the property is absent, which denies every name; names are whitespace separated,
     * so "crm billing" allows exactly those two, and a blank property gives an empty set that also
     * denies all.
     */
    private final TreeSet<String> modules;
    private final TreeSet<String> objects;

    /**
     * @param name - name of listener
     * @param instance - instance related to listener
     */
    public RemoteListener(String name, Instance instance, Properties properties) {
        super(name, instance, properties);
        this.login = properties.getProperty("user");
        this.password = properties.getProperty("password");
        if (properties.getProperty("modules") != null) {
            this.modules = new TreeSet<String>();
            StringTokenizer st = new StringTokenizer(properties.getProperty("modules"));
            while (st.hasMoreTokens()) {
                this.modules.add(st.nextToken());
            }
        } else {
            this.modules = null;
        }

        if (properties.getProperty("objects") != null) {
            this.objects = new TreeSet<String>();
            StringTokenizer st = new StringTokenizer(properties.getProperty("objects"));
            while (st.hasMoreTokens()) {
                this.objects.add(st.nextToken());
            }
        } else {
            this.objects = null;
        }

        this.manager.setConnectionType(1);
        this.manager.addConnectionListener(new ConnectionListener() {

            public void connectionEvent(ConnectionEvent e) {
                int event = e.getEvent();
                // Event 1 attaches the shared handler so this connection's requests reach
                // dispatchRequest; event 2 drops the connection from the authorized set so its
                // login is not kept.
                if (event == 1) {
                    e.getSource().setReceiveHandler(handler);
                } else if (event == 2) {
                    authConnections.remove(e.getSource());
                }
            }
        });
        // A non-numeric port or resetCounter throws NumberFormatException inside this try and,
        // like a failing initialize, is only logged, so construction still succeeds and the
        // failure shows only in the log.
        try {
            String tmp = properties.getProperty("port");
            if (tmp != null) {
                this.manager.setServicePort(Integer.parseInt(tmp));
            }
            tmp = properties.getProperty("resetCounter");
            if (tmp != null) {
                this.manager.setResetCounter(Integer.parseInt(tmp));
            }
            this.manager.initialize();
            super.log("Listening for connections to " + instance.getName() + " instance, port " + this.manager.getServicePort());
        } catch (Throwable e) {
            logError("can't listening in " + instance.getName() + " instance, port " + this.manager.getServicePort(), e);
        }
    }

    /**
     * Returns true for an already authorized connection whatever its query; otherwise only a
     * "login" query with args[0] as login and args[1] as password can succeed. A login equal to
     * the configured user is checked only against the configured password (both null also matches)
     * and never reaches the database. Any other login is compared with the ds_users password
     * column. Success records the connection; every other path, including a PalioException from
     * the query, returns false.
     */
    private boolean checkAuthorization(Connection c, Request r) {
        if (this.authConnections.contains(c)) {
            return true;
        }
        if (r.getQuery().equals("login")) {
            Object[] args = r.getParameters();
            String login = (String) args[0];
            String password = (String) args[1];
            if (this.login != null && this.login.equals(login)) {
                if (((password == null) && (this.password == null)) || (this.password != null && this.password.equals(password))) {
                    this.authConnections.add(c);
                    return true;
                }
            } else {
                try {
                    // the login is bound as a parameter, so it cannot break out of the SQL
                    Object[] line = this.instance.getPalioConnector().readLine("select password from ds_users where login=?", new Object[]{String.valueOf(login)});
                    if (line == null || line.length == 0) {
                        return false;
                    }
                    // line[0] is cast to byte[] and decoded with the platform charset; a null
                    // password matches only a null column.
                    if (((password == null) && (line[0] == null)) || (password != null && password.equals(new String((byte[]) line[0])))) {
                        this.authConnections.add(c);
                        return true;
                    }
                } catch (PalioException e) {
                    logError("Error while checking authorization", e);
                }
            }
        }
        return false;
    }

    /**
     * An authorized "login" is answered with "Ok" here rather than through buildResponse, and a
     * refused request gets a failed Response carrying a PalioException. Only send failures are
     * caught, and they close the connection.
     */
    protected void dispatchRequest(Connection connection, Request r) {
        Response response;
        try {
            if (checkAuthorization(connection, r)) {
                if ("login".equals(r.getQuery())) {
                    response = new Response(r.getId(), true, "Ok", RESPONSE_SOURCE_NAME, r.getSource());
                    connection.sendObject(response);
                } else {
                    connection.sendObject(buildResponse(r));
                }
            } else {
                response = new Response(r.getId(), false, new PalioException("Connection not authorized."), RESPONSE_SOURCE_NAME, r.getSource());
                connection.sendObject(response);
            }
        } catch (IOException e) {
            logError("Couldn't send response: " + e.getClass().getName() + ": " + e.getMessage(), e);
            connection.close();
        }
    }

    /**
     * Any exception from the invocation becomes a failed Response carrying it, so the client gets
     * the error instead of a dropped connection. "refresh" answers "OK", and an unknown query
     * succeeds with a null result.
     */
    private Response buildResponse(Request r) {
        Object result = null;

        try {
            if ("invoke".equals(r.getQuery())) {
                result = invokeModuleMethod(r);
            } else if ("invokeObject".equals(r.getQuery())) {
                result = invokeObject(r);
            } else if ("refresh".equals(r.getQuery())) {
                result = "OK";
            }
        } catch (Exception e) {
            return new Response(r.getId(), false, e, RESPONSE_SOURCE_NAME, r.getSource());
        }

        return new Response(r.getId(), true, result, RESPONSE_SOURCE_NAME, r.getSource());
    }

    /**
     * Expects parameters [moduleName, methodName, argsArray], where argsArray may be null for a
     * no-argument call. The instance's Current is set on the calling thread before Dynamic.invoke,
     * and reflection failures are wrapped into a PalioException naming module.method.
     */
    private Object invokeModuleMethod(Request r) throws PalioException {
        Object[] args = r.getParameters();
        String moduleName = (String) args[0];
        String methodName = (String) args[1];
        Object[] params = (Object[]) args[2];
        if (this.modules != null && this.modules.contains(moduleName)) {
            try {
                Instance.setCurrent(new Current(this.instance));
                return (params != null) ? Dynamic.invoke(instance.getModule(moduleName), methodName, params) : Dynamic
                        .invoke(instance.getModule(moduleName), methodName);
            } catch (DynamicInvocationException e) {
                throw new PalioException("Cannot invoke method " + moduleName + '.' + methodName, e);
            }
        } else {
            throw new PalioException("No priv to access module " + moduleName);
        }
    }

    /**
     * Expects parameters [objectCode, params]; try handling is enabled just around the execution
     * and disabled again in finally whether execute returns or throws.
     */
    private Object invokeObject(Request r) throws PalioException {
        Object[] args = r.getParameters();
        String objectCode = (String) args[0];
        Object[] params = (Object[]) args[1];
        if (this.objects != null && this.objects.contains(objectCode)) {
            try {
                Instance.setCurrent(new Current(this.instance));
                MethodCaller.enableTryHandling();
                log("Invoking object " + objectCode);
                return instance.getObject(objectCode).execute(params);
            } finally {
                MethodCaller.disableTryHandling();
            }
        } else {
            throw new PalioException("No priv to access object " + objectCode);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see palio.listeners.PalioListener#info()
     */
    @Override
    public String info() {
        String info = super.info();
        return new StringBuilder(128).append(info).append(" count: ").append(this.manager.getConnectionCount()).toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see palio.listeners.PalioListener#close()
     */
    @Override
    public void close() {
        // Authorizations are cleared before shutdown so none remain on this listener.
        authConnections.clear();
        this.manager.shutdown();
    }
}
