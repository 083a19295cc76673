/*
 * Checks that code run by a TCP listener, outside any page request, finds roles and regions
 * through connectors configured on the demo instance. start empties the database and reserves a
 * free port. It then rewrites demo.xml to add two HSQLDB connectors and a listener on that port
 * whose callback object is tcp.answer, and starts the server. The test fills the role and region
 * tables through a page, stores the callback object, then asks the listener over a socket and
 * compares its answer with what the page printed.
 */
package palio;

import static org.junit.Assert.assertEquals;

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

/**
 * The context of code run outside a page request (here a TCP listener's object) on an instance whose
 * roles and regions have connectors of their own.
 */
public class CurrentTest {

    private static WebappServer server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // Port 0 lets the system pick a free port; the socket is closed right away so the listener
        // configured below can bind the same port.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // The file is deleted before it is written because the webapp copy is made of hard links:
        // writing in place would also change the shared file under target/palio-7.4.0.
        demo.delete();
        // Both connectors use the same URL, so roles and regions live in one in-memory database,
        // and the rows written through proles are seen through pregions too.
        Files.write(demo.toPath(), xml.replace("</instance>",
                "<connector name=\"proles\" class=\"HSQLDBConnector\" url=\"jdbc:hsqldb:mem:current_roles\"/>"
                + "<connector name=\"pregions\" class=\"HSQLDBConnector\" url=\"jdbc:hsqldb:mem:current_roles\"/>"
                + "<listener name=\"tcp\" class=\"palio.listeners.SimpleTCPListener\" port=\"" + port + "\" callbackObjectCode=\"tcp.answer\"/>"
                + "</instance>").getBytes(StandardCharsets.UTF_8));
        server.start();
        server.waitForDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void aListenerObjectReadsRolesAndRegionsFromTheirConnectors() throws Exception {
        // The page creates the tables through proles, inserts role 7 and region 8, then reads them
        // back by id through $user within a page request.
        Object[] page = server.get(WebappServer.page("$admin.createPalioTables(\"proles\", false, false, true, true, false)"
                + "$sql.write(\"proles\", \"insert into P_ROLES (ID, NAME, DISPLAY_NAME) values (7, 'tcp.role', 'Role')\", [])"
                + "$sql.write(\"proles\", \"insert into P_REGIONS (ID, NAME, DISPLAY_NAME) values (8, 'tcp.region', 'Region')\", [])"
                + "$user.getRole(7)/$user.getRegion(8)"));
        assertEquals("11tcp.role/tcp.region", ((String) page[1]).trim());

        // The object's code is the listener's callbackObjectCode; it captures the same role/region
        // text and hands it back through the TCPAnswer parameter.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (60, 1, 1, 'tcp.answer', 'answer', ?)",
                "$setParam(\"TCPAnswer\", capture({$user.getRole(7)/$user.getRegion(8)}))");
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // A read timeout of 10 seconds keeps a listener that never answers from hanging the
            // test.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("ask".getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Reads until end of stream, so the answer is complete only once the listener closes
            // the connection.
            for (int b; (b = in.read()) >= 0;)
                answer.write(b);
            assertEquals("tcp.role/tcp.region", answer.toString("UTF-8"));
        } finally {
            socket.close();
        }
    }
}
