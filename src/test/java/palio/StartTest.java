/*
 * Runs the real webapp twice on the PostgreSQL test database: once from an empty database and once
 * from an older schema. The first test checks that the demo instance creates its tables and serves
 * its default page, html.info and an unknown page. It also checks that a compile error is reported
 * with its place and that the instance starts again on the tables it made. The second test drops a
 * column and lowers the stored version, then checks that the next start upgrades both.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            // waitForDemo returns the last answer after 60 seconds, so a slow start fails on the
            // status check.
            Object[] page = server.waitForDemo();
            assertEquals(200, page[0]);
            assertTrue((String) page[1], ((String) page[1]).contains("<h1>palio 7.4.7</h1>"));
            assertTrue(((String) server.get("html.info")[1]).contains("RUNNING"));
            // Page 999 does not exist, and the answer names its number.
            assertTrue(((String) server.get("html.run?_I=demo&_P=999")[1]).contains("BRAK STRONY Nr  999"));

            // a compile error names its object, line and column
            WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (50, 1, 1, 'broken', 'broken', ?)",
                    "<p>ok</p>\n<p>$time.now(</p>");
            WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, CODE, NAME) values (50, 1, 50, 'broken', 'broken')");
            // This page lacks NO_CHECKSUM, so the query must carry the checksum that checksummed
            // adds.
            String broken = (String) server.get(WebappServer.checksummed("_I=demo&_P=50"))[1];
            assertTrue(broken, broken.contains("w obiekcie 50 w linii 2"));
        } finally {
            server.stop();
        }

        // again, on the tables of the first start
        server.start();
        try {
            assertTrue(((String) server.waitForDemo()[1]).contains("<h1>palio 7.4.7</h1>"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOlderDatabaseIsBroughtUpToTheRequiredVersion() throws Exception {
        WebappServer.emptyDatabase();
        WebappServer server = new WebappServer();
        server.start();
        server.waitForDemo();
        server.stop();

        // Dropping LANG_CATEGORY_CODE and setting VERSION back to 7.4.6 makes the next start see
        // an older database.
        WebappServer.sql("alter table P_PAGES drop column LANG_CATEGORY_CODE");
        WebappServer.sql("update P_CONFIG set VALUE = '7.4.6' where NAME = 'VERSION'");
        server.start();
        try {
            assertTrue(((String) server.waitForDemo()[1]).contains("<h1>palio 7.4.7</h1>"));
            assertEquals("7.4.7", WebappServer.query("select VALUE from P_CONFIG where NAME = 'VERSION'"));
            // The column that the upgrade adds back is filled with N for the existing start page.
            assertEquals("N", WebappServer.query("select LANG_CATEGORY_CODE from P_PAGES where CODE = 'start'"));
        } finally {
            server.stop();
        }
    }
}
