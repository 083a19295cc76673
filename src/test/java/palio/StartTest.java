package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * The real start: the webapp in Jetty, its demo instance on PostgreSQL (palio_test).
 */
public class StartTest {

    @Test
    public void demoInstanceComesUpOnAnEmptyDatabaseAndServesItsPages() throws Exception {
        WebappServer.emptyDatabase();
        WebappServer server = new WebappServer();
        server.start();
        try {
            Object[] page = waitForPage(server);
            assertEquals(200, page[0]);
            assertTrue((String) page[1], ((String) page[1]).contains("<h1>palio 7.4.7</h1>"));
            assertTrue(((String) server.get("html.info")[1]).contains("RUNNING"));
            assertTrue(((String) server.get("html.run?_I=demo&_P=999")[1]).contains("BRAK STRONY Nr  999"));

            // a compile error names its object, line and column
            execute("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (50, 1, 1, 'broken', 'broken', ?)",
                    "<p>ok</p>\n<p>$time.now(</p>");
            execute("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, CODE, NAME) values (50, 1, 50, 'broken', 'broken')");
            String broken = (String) server.get(checksummed("_I=demo&_P=50"))[1];
            assertTrue(broken, broken.contains("w obiekcie 50 w linii 2"));
        } finally {
            server.stop();
        }

        // again, on the tables of the first start
        server.start();
        try {
            assertTrue(((String) waitForPage(server)[1]).contains("<h1>palio 7.4.7</h1>"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOlderDatabaseIsBroughtUpToTheRequiredVersion() throws Exception {
        WebappServer.emptyDatabase();
        WebappServer server = new WebappServer();
        server.start();
        waitForPage(server);
        server.stop();

        execute("alter table P_PAGES drop column LANG_CATEGORY_CODE");
        execute("update P_CONFIG set VALUE = '7.4.6' where NAME = 'VERSION'");
        server.start();
        try {
            assertTrue(((String) waitForPage(server)[1]).contains("<h1>palio 7.4.7</h1>"));
            assertEquals("7.4.7", query("select VALUE from P_CONFIG where NAME = 'VERSION'"));
            assertEquals("N", query("select LANG_CATEGORY_CODE from P_PAGES where CODE = 'start'"));
        } finally {
            server.stop();
        }
    }

    /** The default page of the demo instance, once the instance runs (it starts on its own thread). */
    static Object[] waitForPage(WebappServer server) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            Object[] page = server.get("html.run?_I=demo");
            if (!page[0].equals(503) || System.currentTimeMillis() > until)
                return page;
            Thread.sleep(200);
        }
    }

    /** The query with the checksum html.run asks for: the hash of the query and the instance's SID. */
    static String checksummed(String query) {
        return "html.run?" + query + "&_CheckSum=" + (query + "8023123").hashCode();
    }

    static void execute(String sql, Object... params) throws Exception {
        Connection c = DriverManager.getConnection(WebappServer.DB_URL, "palio", "palio");
        try {
            PreparedStatement s = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++)
                s.setObject(i + 1, params[i]);
            s.execute();
        } finally {
            c.close();
        }
    }

    static Object query(String sql) throws Exception {
        Connection c = DriverManager.getConnection(WebappServer.DB_URL, "palio", "palio");
        try {
            Statement s = c.createStatement();
            ResultSet r = s.executeQuery(sql);
            return r.next() ? r.getObject(1) : null;
        } finally {
            c.close();
        }
    }
}
