/*
 * Checks the bugbase module: dictionaries and bugs kept in the P_BUG* tables, and bug reports
 * posted over HTTP. The demo instance XML is rewritten to add the module, and a small loopback
 * HTTP server keeps the body of the last request it receives. start launches that sink on a free
 * port, empties the database and starts the server. It then runs one page that adds a user and the
 * module, category, priority and state entries the tests refer to by code. Each test stores and
 * fetches a page and matches its output; the post test also reads the captured body.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import palio.WebappServer;

/**
 * The bug base: dictionaries and bugs in the P_BUG* tables, and bug reports posted to an HTTP sink.
 */
public class BugBaseTest {

    static WebappServer server;
    static HttpServer sink;
    /**
     * Written on the sink's handler thread and read on the test thread, hence volatile.
     */
    static volatile String posted;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sink.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Keeps the raw request body, then answers with a fixed text and an X-Bug header.
                posted = new String(NetTest.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                byte[] reply = "bug 12 taken".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("X-Bug", "12");
                // The declared length equals the reply bytes written next, so the client reads
                // exactly that body.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        sink.start();
        // Emptying the database before the server starts means the bug tables hold only the
        // dictionary entries added below.
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // The instance XML is read from WEB-INF, and the bugbase module element is inserted just
        // before the closing instance tag.
        server.addInstance("demo", xml.replace("</instance>", "<module name=\"bugbase\"/></instance>"));
        server.start();
        // Blocks until the demo instance is ready, so the page below can be stored and run.
        server.waitForDemo();
        // a user of the session that reports the bugs, and the dictionaries
        get(WebappServer.page("$user.addUser(\"ann\", \"secret1\")$bugbase.addModule(\"Shop\", \"SHOP\", \"the shop\")"
                + "$bugbase.addCategory(\"Error\", \"ERR\", null)$bugbase.addPriority(\"High\", \"HI\", null)"
                + "$bugbase.addState(\"Active\", \"A\", null)$bugbase.addState(\"Fixed\", \"F\", null)"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        sink.stop(0);
    }

    /**
     * Returns only the response body and ignores the status.
     */
    static String get(String path) throws IOException {
        return (String) server.get(path)[1];
    }

    @Test
    public void aBugIsReportedCommentedAndRead() throws Exception {
        // A session is created first, so the reporter column of the bug holds that user. Row
        // positions 1, 4, 5, 7, 9, 12 and 15 of getBug give the title, module name, priority code,
        // reporter, state after the comment, description and keywords. The keyword text 'cart; ui,
        // cart' comes back as 'cart, ui', with both separators split and the repeated word kept
        // once.
        String html = get(WebappServer.page("$session.createSession(\"ann\")"
                + "$setParam(\"@b\", bugbase.addBug(\"ERR\", bugbase.getId(bugbase.getModuleByCode(\"SHOP\")), \"HI\", \"Cart broken\", "
                + "\"cart; ui, cart\", \"The cart is empty\", false, null, null))"
                + "$bugbase.addBugComment(@b, \"F\", \"fixed it\")$bugbase.addBugParam(@b, \"browser\", \"lynx\")"
                + "$setParam(\"@r\", bugbase.getBug(@b))$@r[1]|$@r[4]|$@r[5]|$@r[7]|$@r[9]|$@r[12]|$@r[15]"
                + "|$util.get(bugbase.getBugParams(@b), \"browser\")"));
        assertTrue(html, html.endsWith("Cart broken|Shop|HI|ann|F|The cart is empty|cart, ui|lynx"));
    }

    @Test
    public void bugsAreFoundByTitleKeywordStateAndActivity() throws Exception {
        // Two bugs both have the description 'slow', and the second is closed. The text search
        // finds both, the later one first. The keyword search finds only the second. The long form
        // with state 'A' and a final true returns only the open one.
        String html = get(WebappServer.page("$session.createSession(\"ann\")"
                + "$setParam(\"@a\", bugbase.addBug(\"ERR\", null, \"HI\", \"Login slow\", \"login\", \"slow\", false, null, null))"
                + "$setParam(\"@b\", bugbase.addBug(\"ERR\", null, \"HI\", \"Logout slow\", \"logout\", \"slow\", false, null, null))"
                + "$bugbase.closeBug(@b)"
                + "$for(\"r\", bugbase.getBugs(\"slow\", null, null), {[$r[1]]})"
                + "|$for(\"r\", bugbase.getBugs(null, \"logout\", null), {[$r[1]]})"
                + "|$for(\"r\", bugbase.getBugs(\"slow\", null, null, null, null, null, null, \"A\", null, null, true), {[$r[1]]})"));
        assertTrue(html, html.endsWith("[Logout slow][Login slow]|[Logout slow]|[Login slow]"));
    }

    @Test
    public void dictionariesAreUpdatedDeletedAndReloaded() throws Exception {
        // Updates a priority and reads its new name. After the resources are reloaded it reads the
        // description by id. Deleting then removes the entry, so the lookup by code prints nothing
        // and a second delete falls into the try handler.
        String html = get(WebappServer.page("$setParam(\"@p\", bugbase.addPriority(\"Low\", \"LO\", null))"
                + "$bugbase.updatePriority(@p, \"Lowest\", \"LO\", \"rarely\")$bugbase.getName(bugbase.getPriorityByCode(\"LO\"))"
                + "$bugbase.reloadModuleResources()|$bugbase.getDescription(bugbase.getPriorityById(@p))"
                + "$bugbase.delPriority(@p)|$bugbase.getPriorityByCode(\"LO\")|$try({$bugbase.delPriority(@p)}, {gone})"));
        // The digit runs stand for numbers printed by updatePriority and by the first delPriority,
        // whose values the test does not fix.
        assertTrue(html, html.matches("(?s).*\\d+Lowest\\|rarely\\d+\\|\\|gone"));
        // Dictionary entries live in P_BUG_RESOURCES, and no row with the deleted code is left.
        assertEquals(0L, WebappServer.query("select count(*) from P_BUG_RESOURCES where CODE = 'LO'"));
    }

    @Test
    public void aBugReportIsPostedToAnAddress() throws Exception {
        // Posts a one-field map to the sink; the sink's reply body becomes the page output.
        String html = get(WebappServer.page("$bugbase.urlPostBug(\"http://127.0.0.1:" + sink.getAddress().getPort() + "/bugs\", null, null, "
                + "\"UTF-8\", null, $util.createMap([\"title\"], [\"Cart & co\"]))"));
        assertTrue(html, html.endsWith("bug 12 taken\n"));
        // The body is form-encoded, with '&' as %26 and a space as '+', and a fixed 'koniec=ok'
        // pair follows the given fields.
        assertEquals("title=Cart+%26+co&koniec=ok", posted);
    }
}
