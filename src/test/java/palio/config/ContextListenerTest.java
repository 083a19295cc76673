/*
 * Each test builds its own webapp copy, edits its config files through edit, and starts and stops
 * the server itself. The first test runs two full start/stop cycles. After the first stop it
 * checks that ports are bound again, no MasterThread is running, the database connection count is
 * back to its starting value, and the designer log lock is gone. The second test starts two broken
 * setups and reads html.info from each.
 */
package palio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import palio.Messages;
import palio.WebappServer;

/**
 * The start and stop of the webapp (ContextListener): what the stop closes, a second start in the same
 * JVM, and what html.info shows when config.xml cannot be read or a global listener fails.
 */
public class ContextListenerTest {

    /**
     * Counts this database's connections other than the one running the query.
     */
    private static final String CONNECTIONS = "select count(*) from pg_stat_activity where datname = current_database() and pid <> pg_backend_pid()";

    /** Replaces text in a file of the test's webapp copy (a new file, as the copy is made of hard links). */
    public static void edit(WebappServer server, String path, String from, String to) throws IOException {
        File file = new File(server.getWebInf(), path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails when the text to replace is absent, so an edit cannot silently change nothing.
        assertTrue(text, text.contains(from));
        file.delete();
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Port 0 lets the operating system pick an unused port; the socket is closed so the server can
     * bind that port.
     */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * true only when nothing is listening on the port.
     */
    private static boolean bindable(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks through all live threads by name.
     */
    private static boolean masterThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("MasterThread") && thread.isAlive())
                return true;
        return false;
    }

    @Test
    public void stopClosesListenersClusterConnectorsAndTimerAndTheServerStartsAgain() throws Exception {
        WebappServer.emptyDatabase();
        // Baseline taken before the server starts; it must match again after the stop.
        Object connections = WebappServer.query(CONNECTIONS);
        WebappServer server = new WebappServer();
        int designer = freePort(), tcp = freePort(), cluster = freePort();
        edit(server, "config.xml", "</config>", "<designer port=\"" + designer + "\"/><admin login=\"root\" password=\"pw\"/></config>");
        // callbackObjectId="1" is set on the listener, which binds the tcp port.
        edit(server, "instances/demo.xml", "</instance>", "<listener name=\"tcp\" class=\"palio.listeners.SimpleTCPListener\" port=\"" + tcp
                + "\" callbackObjectId=\"1\"/><cluster port=\"" + cluster + "\" password=\"pw\"/></instance>");
        server.start();
        try {
            assertEquals(200, server.waitForDemo()[0]);
            // the server admin of config.xml with a password given as it is (no algorithm)
            assertEquals("false true", server.get(WebappServer.page("$import(palio.admin.CrossInstanceSession)"
                    + "$CrossInstanceSession.logToServer(\"root\", \"PW\") $CrossInstanceSession.logToServer(\"root\", \"pw\")"))[1]);
        } finally {
            server.stop();
        }
        for (int port : new int[] {designer, tcp, cluster})
            assertTrue("port " + port + " still bound", bindable(port));
        assertFalse(masterThreadAlive());
        assertEquals(connections, WebappServer.query(CONNECTIONS));
        assertFalse("designer log still open", new File(server.getWebInf(), "logs/designer0.log.lck").exists());

        // A second start in the same JVM must bind all three ports again without a "Cannot listen"
        // error.
        server.start();
        try {
            assertEquals(200, server.waitForDemo()[0]);
            String info = (String) server.get("html.info")[1];
            assertFalse(info, info.contains("Cannot listen"));
            for (int port : new int[] {designer, tcp, cluster})
                assertFalse("port " + port + " not bound again", bindable(port));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aConfigThatCannotBeReadOrAFailingGlobalListenerStartsNoInstanceAndShowsOnHtmlInfo() throws Exception {
        WebappServer broken = new WebappServer();
        // Replacing the closing tag with an opening one leaves config.xml unparseable.
        edit(broken, "config.xml", "</config>", "<config>");
        WebappServer listener = new WebappServer();
        edit(listener, "config.xml", "</config>", "<listener name=\"nope\" class=\"no.such.Listener\"/></config>");
        for (WebappServer server : new WebappServer[] {broken, listener}) {
            server.start();
            try {
                String info = (String) server.get("html.info")[1];
                assertTrue(info, info.contains(server == broken
                        ? "Cannot parse XML configuration file.<br/>&nbsp;&nbsp;org.xml.sax.SAXParseException"
                        : Messages.getLabel("Error.NotFoundListener") + "nope"));
                // No instance started, so the instances table is empty and a request for demo gets
                // status 400.
                assertTrue(info, info.contains("<b>Instances info</b><br><table border=\"1\"></table>"));
                assertEquals(400, server.get("html.run?_I=demo")[0]);
            } finally {
                server.stop();
            }
        }
    }
}
