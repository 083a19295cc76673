package palio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;
import palio.cluster.messages.ClearCacheMessage;
import palio.cluster.messages.SessionChangeRegionMessage;

/**
 * Two instances of one database in a cluster on loopback: "demo" and "peer" name each other as
 * their &lt;server&gt;; the peer also names a spy that records what the peer sends.
 */
public class ClusterTest {

    private static final String PASSWORD = "s3cret";

    private static WebappServer server;
    private static int demoPort;
    private static ServerSocket spy;
    private static final List<Object> spied = new CopyOnWriteArrayList<Object>();

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // the tables are made by one instance alone
        server.start();
        server.waitForDemo();
        server.stop();

        demoPort = freePort();
        int peerPort = freePort();
        spy = new ServerSocket(0);
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8)
                .replaceAll("<session [^>]*>", "<session timeout=\"30\" cookies=\"false\" url=\"true\"/>");
        demo.delete();
        server.addInstance("demo", xml.replace("</instance>", "<cluster port=\"" + demoPort + "\" password=\"" + PASSWORD + "\">"
                + "<server host=\"127.0.0.1\" port=\"" + peerPort + "\"/></cluster></instance>"));
        server.addInstance("peer", xml.replace("</instance>", "<cluster port=\"" + peerPort + "\" password=\"" + PASSWORD + "\">"
                + "<server host=\"127.0.0.1\" port=\"" + demoPort + "\"/><server host=\"127.0.0.1\" port=\"" + spy.getLocalPort() + "\"/>"
                + "</cluster></instance>"));
        Thread spying = new Thread("cluster spy") {
            public void run() {
                try {
                    while (true)
                        listen(spy.accept());
                } catch (Exception e) {
                    // closed
                }
            }
        };
        spying.setDaemon(true);
        spying.start();
        server.start();
        server.waitForDemo();
        for (int i = 0; i < 300 && server.get("html.run?_I=peer")[0].equals(503); i++)
            Thread.sleep(200);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        spy.close();
    }

    /** A cleared object is cleared on the peer too; the peer, running the message, sends nothing back. */
    @Test
    public void clearedObjectIsClearedOnThePeerWithoutAnEcho() throws Exception {
        String page = WebappServer.page("v1");
        long id = Long.parseLong(page.substring(page.lastIndexOf('=') + 1));
        String onPeer = page.replace("_I=demo", "_I=peer");
        assertEquals("v1", body(onPeer));
        WebappServer.sql("update P_OBJECTS set TAG = 'v2' where ID = ?", id);
        assertEquals("v1", body(onPeer));
        spied.clear();

        server.get("html.info?_Instance=demo&clearObjects=" + id);
        assertEquals("v2", waitFor("v2", onPeer));
        Thread.sleep(300);
        assertEquals(0, spied(ClearCacheMessage.class));

        // what the peer clears itself does go out
        server.get("html.info?_Instance=peer&clearObjects=" + id);
        for (int i = 0; i < 50 && spied(ClearCacheMessage.class) == 0; i++)
            Thread.sleep(100);
        assertEquals(1, spied(ClearCacheMessage.class));
    }

    /** A unique id issued on one node is accepted once on the other, and no longer on the first. */
    @Test
    public void uniqueIdIssuedOnOneNodeIsAcceptedOnceOnTheOther() throws Exception {
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (7001, 1, 1, 'once', 'once', 'accepted')");
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, REQ_UNIQUE_ID, CODE, NAME) values (7001, 1, 7001, 'Y', 'Y', 'once', 'once')");
        Matcher uid = Pattern.compile("_UniqueID=(\\d+)").matcher(body(WebappServer.page("$page.url(\"once\")")));
        assertTrue(uid.find());
        String once = "html.run?_I=peer&_P=7001&_ui=" + uid.group(1);
        assertEquals("accepted", waitFor("accepted", once));
        assertEquals(403, server.get(once)[0]);
        Thread.sleep(300);
        assertEquals(403, server.get(once.replace("_I=peer", "_I=demo"))[0]);
    }

    /** A new node's session takes the parameters of the node that holds it; later changes follow. */
    @Test
    public void sessionParametersTravelToThePeer() throws Exception {
        String[] session = body(WebappServer.page("$session.createSessionNoUser() $session.getKey()$session.setParam(\"color\", \"red\")")).split(" ");
        String color = WebappServer.page("[$session.getParam(\"color\")]");
        String query = "&_si=" + session[0] + "&_sk=" + session[1];
        assertEquals("[red]", waitFor("[red]", color.replace("_I=demo", "_I=peer") + query));

        body(WebappServer.page("$session.setParam(\"color\", \"blue\")") + query);
        assertEquals("[blue]", waitFor("[blue]", color.replace("_I=demo", "_I=peer") + query));
    }

    /** A session's new region is set on the peer, whose echo back does not start it over. */
    @Test
    public void sessionRegionChangeSettles() throws Exception {
        WebappServer.sql("insert into P_REGIONS (ID, NAME) values (700, 'north')");
        String[] session = body(WebappServer.page("$session.createSessionNoUser() $session.getKey()")).split(" ");
        for (int i = 0; i < 50 && WebappServer.query("select ID from P_SESSIONS where ID = ?", Long.valueOf(session[0])) == null; i++)
            Thread.sleep(100);
        spied.clear();
        body(WebappServer.page("$session.setRegion(700)") + "&_si=" + session[0] + "&_sk=" + session[1]);
        Thread.sleep(1000);
        // none when the peer reads the session after the change, one when it had it before
        assertTrue(spied.toString(), spied(SessionChangeRegionMessage.class) <= 1);
        assertEquals(700, ((Number) WebappServer.query("select P_REGION_ID from P_SESSIONS where ID = ?", Long.valueOf(session[0]))).intValue());
    }

    /** A privilege given to or taken from a role reaches the peer's cached role. */
    @Test
    public void rolePrivilegesFollowOnThePeer() throws Exception {
        WebappServer.sql("insert into P_ROLES (ID, NAME) values (800, 'clerk')");
        WebappServer.sql("insert into P_PRIVS (ID, P_TREE_TYPE_ID, CODE, NAME) values (800, 1, 'orders', 'orders')");
        String check = WebappServer.page("[$user.hasRolePriv(800, 800)]").replace("_I=demo", "_I=peer");
        assertEquals("[false]", body(check));
        body(WebappServer.page("$user.addPrivToRole(800, 800)"));
        assertEquals("[true]", waitFor("[true]", check));
        body(WebappServer.page("$user.remPrivFromRole(800, 800)"));
        assertEquals("[false]", waitFor("[false]", check));
    }

    /** A peer that gives the wrong password is not heard. */
    @Test
    public void peerWithTheWrongPasswordIsRefused() throws Exception {
        String page = WebappServer.page("w1");
        long id = Long.parseLong(page.substring(page.lastIndexOf('=') + 1));
        assertEquals("w1", body(page));
        WebappServer.sql("update P_OBJECTS set TAG = 'w2' where ID = ?", id);
        send("wrong", new ClearCacheMessage(Integer.valueOf(2), Long.valueOf(id), false));
        Thread.sleep(300);
        assertEquals("w1", body(page));
        send(PASSWORD, new ClearCacheMessage(Integer.valueOf(2), Long.valueOf(id), false));
        assertEquals("w2", waitFor("w2", page));
    }

    /** Records what a connection of the peer carries. */
    private static void listen(final Socket socket) {
        Thread thread = new Thread("cluster spy connection") {
            public void run() {
                try {
                    new ObjectOutputStream(socket.getOutputStream()).flush();
                    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                    while (true)
                        spied.add(in.readObject());
                } catch (Exception e) {
                    // closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** How many messages of the class the spy has seen. */
    private static int spied(Class<?> type) {
        int count = 0;
        for (Object message : spied)
            if (type.isInstance(message))
                count++;
        return count;
    }

    private static void send(String password, Object message) throws Exception {
        Socket socket = new Socket("127.0.0.1", demoPort);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(password);
        out.writeObject(message);
        out.flush();
        Thread.sleep(200);
        socket.close();
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static String body(String path) throws Exception {
        return ((String) server.get(path)[1]).trim();
    }

    /** The body of the page once it contains the text (or after 10 s). */
    private static String waitFor(String text, String path) throws Exception {
        String body = body(path);
        for (int i = 0; i < 100 && !body.contains(text); i++) {
            Thread.sleep(100);
            body = body(path);
        }
        return body;
    }
}
