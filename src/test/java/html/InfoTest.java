/*
 * Drives the html.info servlet of a demo server over HTTP and checks the HTML it returns. One
 * server is started before all the tests and stopped after them. The maintenance test changes
 * stored data and caches on that shared server, so the order of its steps matters.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * html.info: the server's status, an instance's view, its methods of a module, the thread list and the
 * maintenance parameters that clear caches and close connectors.
 */
public class InfoTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void serverStatusAndThreads() throws Exception {
        // get answers an array holding the status first and the body second, which is what the
        // casts here rely on.
        Object[] status = server.get("html.info");
        assertEquals(200, status[0]);
        assertTrue((String) status[1], ((String) status[1]).contains("html.info?_Instance=demo\">demo</a></b>&nbsp;</td><td>&nbsp;<a href=\"html.run?_I=demo\">(Show)</a>"));
        assertTrue((String) status[1], ((String) status[1]).contains("RUNNING"));

        String threads = (String) server.get("html.info?_thread=_")[1];
        // Takes the id of a thread listed as RUNNABLE, so the detail view is asked for a thread
        // that exists.
        Matcher id = Pattern.compile("_thread=(\\d+)\">[^<]*</a></td><td>RUNNABLE").matcher(threads);
        assertTrue(threads, id.find());
        assertTrue(((String) server.get("html.info?_thread=" + id.group(1))[1]).contains("StackTrace for thread ID: <b>" + id.group(1)));
    }

    @Test
    public void instanceViewAndItsModules() throws Exception {
        String view = (String) server.get("html.info?_Instance=demo")[1];
        assertTrue(view, view.contains("DB version: 7.4.7"));
        assertTrue(view, view.contains("PostgreSQLConnector"));
        assertTrue(view, view.contains("_Module=imager\">imager</a>"));
        assertTrue(((String) server.get("html.info?_Instance=demo&_Module=imager")[1]).contains("<b>imageURL</b>"));
        String unknown = (String) server.get("html.info?_Instance=demo&_Module=nope")[1];
        assertTrue(unknown, unknown.contains("Nie znaleziono modu\u0142u nope"));
    }

    @Test
    public void maintenanceClearsCachesAndClosesConnectors() throws Exception {
        String page = WebappServer.page("first");
        assertEquals("first", server.get(page)[1]);
        // The stored tag changes, but the page still shows the old text, so it is served from a
        // cache until clearObjects ALL is posted.
        WebappServer.sql("update P_OBJECTS set TAG = 'second' where CODE = ?", "test." + page.substring(page.lastIndexOf('=') + 1));
        assertEquals("first", server.get(page)[1]);
        server.post("html.info?_Instance=demo", "clearObjects", "ALL");
        assertEquals("second", server.get(page)[1]);

        String put = WebappServer.page("$cache.put(\"k\", \"v\")");
        String get = WebappServer.page("[$cache.get(\"k\")]");
        server.get(put);
        assertEquals("[v]", server.get(get)[1]);
        // Posting module.cache empties the module cache, so the get page then prints empty
        // brackets.
        server.post("html.info?_Instance=demo", "module.cache", "");
        assertEquals("[]", server.get(get)[1]);

        // The connector view must report nothing busy or free, and the page must still render
        // afterwards.
        assertTrue(((String) server.get("html.info?_Instance=demo&_connector=_")[1]).contains("Busy: 0, free: 0"));
        assertEquals("second", server.get(page)[1]);
    }
}
