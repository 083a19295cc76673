/*
 * Adds client connectors and four listeners on free ports to the demo instance file before the
 * server starts. It then stores the Groovy callback objects that the listeners name. Tests either
 * open a raw socket to a listener or request a page whose Groovy body calls a connector back into
 * the same instance. The ids counter is shared by groovy and groovyPage, so stored objects and
 * pages never reuse an ID. The error-object test renames net.echo and restores it in a finally
 * block, so later tests still find the callback.
 */
package palio.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The listeners of an instance file (&lt;listener&gt;), started with the demo instance: raw TCP
 * (SimpleTCPListener, SocketListener) and remote calls (RemoteListener), each reached by a page
 * of the same instance through its client connector.
 */
public class ListenersTest {

    private static WebappServer server;
    private static int tcpPort, socketPort, remotePort, openPort;
    /**
     * Object and page IDs start from 9001, as groovy increments before use.
     */
    private static long ids = 9000;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // All four ports are chosen before the file is written, since the connectors and listeners
        // must agree on them.
        tcpPort = freePort();
        socketPort = freePort();
        remotePort = freePort();
        openPort = freePort();
        // The tcp listener names net.echo as its callback and net.error for failures. remote logs
        // in u/p and allows the text module and net.remote; open has no user of its own and checks
        // DS_USERS. stranger sends a wrong password, and designer logs into open as des.
        addToDemo("<connector name=\"tcp\" url=\"tcp://127.0.0.1:" + tcpPort + "\"><param name=\"timeout\" value=\"10\"/></connector>"
                + "<connector name=\"remote\" url=\"remote://127.0.0.1:" + remotePort + "/demo\"><param name=\"user\" value=\"u\"/>"
                + "<param name=\"password\" value=\"p\"/><param name=\"timeout\" value=\"10\"/></connector>"
                + "<connector name=\"stranger\" url=\"remote://127.0.0.1:" + remotePort + "/demo\"><param name=\"user\" value=\"u\"/>"
                + "<param name=\"password\" value=\"wrong\"/><param name=\"timeout\" value=\"10\"/></connector>"
                + "<connector name=\"designer\" url=\"remote://127.0.0.1:" + openPort + "/demo\"><param name=\"user\" value=\"des\"/>"
                + "<param name=\"password\" value=\"secret\"/><param name=\"timeout\" value=\"10\"/></connector>"
                + "<listener name=\"tcp\" class=\"palio.listeners.SimpleTCPListener\" port=\"" + tcpPort
                + "\" callbackObjectCode=\"net.echo\" errorObjectCode=\"net.error\"/>"
                + "<listener name=\"socket\" class=\"palio.listeners.SocketListener\" port=\"" + socketPort + "\" callbackObjectCode=\"net.socket\"/>"
                + "<listener name=\"remote\" class=\"palio.listeners.RemoteListener\" port=\"" + remotePort
                + "\" user=\"u\" password=\"p\" modules=\"text\" objects=\"net.remote\"/>"
                + "<listener name=\"open\" class=\"palio.listeners.RemoteListener\" port=\"" + openPort + "\" objects=\"net.remote\"/>");
        server.start();
        server.waitForDemo();
        // The table where net.error records failures.
        WebappServer.sql("create table NET_LOG (TEXT varchar(400))");
        // The listener passes the received bytes; the reply is whatever the callback leaves in the
        // TCPAnswer parameter.
        groovy("net.echo", "palio.modules.Palio.setParam('TCPAnswer', 'pong ' + new String(args[0], 'UTF-8'))");
        // Stores "args[1]: args[0]"; the error test expects this to begin with the exception
        // class.
        groovy("net.error", "palio.Instance.getCurrent().getInstance().getPalioConnector()"
                + ".write('insert into NET_LOG values (?)', [args[1] + ': ' + args[0]] as Object[])");
        // The socket callback writes straight to the socket it is given, with the peer's address.
        groovy("net.socket", "def s = args[0]; s.getOutputStream().write(('hello ' + s.getInetAddress().getHostAddress()).getBytes('UTF-8'))");
        groovy("net.remote", "'remote ' + args[0]");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** A page writes to the SimpleTCPListener of its instance through a tcp:// connector; the answer is the callback's TCPAnswer. */
    @Test
    public void simpleTcpListenerAnswersWithTheCallbacksTcpAnswer() throws Exception {
        // The brackets show that the answer is exactly "pong ping", with nothing before or after.
        assertEquals("[pong ping]", body(WebappServer.page("[$net.read(\"tcp\", \"ping\")]")));
        // a message written in two parts reaches the callback whole
        try (Socket socket = new Socket("127.0.0.1", tcpPort)) {
            // The 50 ms pause sends the message as two writes; the callback must still see "ping".
            socket.getOutputStream().write("pi".getBytes());
            Thread.sleep(50);
            socket.getOutputStream().write("ng".getBytes());
            assertEquals("pong ping", read(socket));
        }
    }

    /** Without its callback object the listener runs the error object with the message and exception class. */
    @Test
    public void simpleTcpListenerRunsTheErrorObjectWhenTheCallbackFails() throws Exception {
        // With the code renamed and the cache cleared, the listener cannot find net.echo and runs
        // net.error instead.
        WebappServer.sql("update P_OBJECTS set CODE = 'net.echo.off' where CODE = 'net.echo'");
        server.get("html.info?_Instance=demo&clearObjects=ALL");
        try {
            Socket socket = new Socket("127.0.0.1", tcpPort);
            socket.getOutputStream().write("ping".getBytes());
            // The failed callback sends no answer, so the connection ends empty.
            assertEquals("", read(socket));
            String logged = null;
            // The error object runs apart from the socket reply, so the log is polled for up to 50
            // × 100 ms.
            for (int i = 0; i < 50 && logged == null; i++, Thread.sleep(100))
                logged = (String) WebappServer.query("select TEXT from NET_LOG");
            assertTrue(logged, logged.startsWith("palio.PalioException: ") && logged.contains("net.echo"));
        } finally {
            WebappServer.sql("update P_OBJECTS set CODE = 'net.echo' where CODE = 'net.echo.off'");
            server.get("html.info?_Instance=demo&clearObjects=ALL");
        }
    }

    /** The SocketListener hands the socket itself to its callback object. */
    @Test
    public void socketListenerHandsTheSocketToItsCallback() throws Exception {
        assertEquals("hello 127.0.0.1", read(new Socket("127.0.0.1", socketPort)));
    }

    /** html.info lists the instance's listeners by their info(). */
    @Test
    public void htmlInfoListsTheListeners() throws Exception {
        // The info page of the demo instance, as plain text to search.
        String info = (String) server.get("html.info?_Instance=demo")[1];
        assertTrue(info, info.contains("tcp (palio.listeners.SimpleTCPListener)"));
        assertTrue(info, info.contains("socket (palio.listeners.SocketListener)"));
        assertTrue(info, info.contains("remote (palio.listeners.RemoteListener) count: "));
    }

    /** A RemoteConnector logs in with the listener's user and calls an allowed object and module. */
    @Test
    public void remoteListenerRunsAllowedObjectsAndModulesForItsUser() throws Exception {
        // "remote x" from net.remote and "aBc" from text.replace on the listener's side.
        assertEquals("remote x|aBc", body(groovyPage("def c = palio.Instance.getCurrent().getInstance().getConnector('remote')\n"
                + "print c.invokeObject('net.remote', ['x'] as Object[]) + '|' + c.invoke('text', 'replace', ['abc', 'b', 'B'] as Object[])")));
        // The three refusals print in order with | between them: an object not in objects, a
        // module not in modules, and a wrong password.
        String refused = body(groovyPage("def c = palio.Instance.getCurrent().getInstance().getConnector('remote')\n"
                + "try { c.invokeObject('net.other', null) } catch (e) { print e.message + '|' }\n"
                + "try { c.invoke('sql', 'read', ['select 1'] as Object[]) } catch (e) { print e.message + '|' }\n"
                + "try { palio.Instance.getCurrent().getInstance().getConnector('stranger').invokeObject('net.remote', ['x'] as Object[]) } catch (e) { print e.message }"));
        assertTrue(refused, refused.contains("No priv to access object net.other|"));
        assertTrue(refused, refused.contains("No priv to access module sql|"));
        assertTrue(refused, refused.endsWith("Authorization failed"));
    }

    /** A RemoteListener without a user of its own lets DS_USERS users in. */
    @Test
    public void remoteListenerWithoutAUserChecksDsUsers() throws Exception {
        // Password bytes match the designer connector's secret; the open listener checks them
        // against this row.
        WebappServer.sql("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD) values (901, now(), 'des', ?)", "secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("remote y", body(groovyPage("print palio.Instance.getCurrent().getInstance().getConnector('designer')"
                + ".invokeObject('net.remote', ['y'] as Object[])")));
    }

    /** The connector's refresh pings an idle connection, which stays in the pool. */
    @Test
    public void remoteConnectorRefreshKeepsTheConnection() throws Exception {
        // One call opens a connection on the listener's side; after refresh and a 300 ms wait, the
        // listener's connection count must be unchanged and above zero.
        assertEquals("true", body(groovyPage("def c = palio.Instance.getCurrent().getInstance().getConnector('remote')\n"
                + "c.invokeObject('net.remote', ['x'] as Object[])\n"
                + "def listener = palio.Instance.getCurrent().getInstance().getListener('remote')\n"
                + "def before = listener.manager.getConnectionCount()\n"
                + "c.refresh()\n"
                + "Thread.sleep(300)\n"
                + "print before > 0 && before == listener.manager.getConnectionCount()")));
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * Reads the file, inserts the elements before the closing tag, and writes it again; it must
     * run before server.start.
     */
    private static void addToDemo(String xml) throws Exception {
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String text = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8).replace("</instance>", xml + "</instance>");
        demo.delete();
        Files.write(demo.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores a Groovy object (type 101) of the demo instance. */
    static long groovy(String code, String body) throws Exception {
        // The new ID is both the object's ID and the only object the cache clear drops.
        long id = ++ids;
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, ?, ?)", id, code, code, body);
        server.get("html.info?_Instance=demo&clearObjects=" + id);
        return id;
    }

    /** Stores a page of the demo instance whose body is a Groovy script; returns its html.run address. */
    static String groovyPage(String body) throws Exception {
        // ids + 1 is the ID the groovy call is about to take, so the object's code carries the
        // same number as the page.
        long id = groovy("net.page.p" + (ids + 1), body);
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, ?)",
                id, id, "net.page." + id, "test");
        return "html.run?_I=demo&_P=" + id;
    }

    private static String body(String path) throws Exception {
        return ((String) server.get(path)[1]).trim();
    }

    private static String read(Socket socket) throws Exception {
        // Reads until the peer closes, with a 10 s limit so a silent peer fails the test rather
        // than hanging it.
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;)
            out.write(c);
        socket.close();
        return out.toString("UTF-8");
    }
}
