/*
 * Drives the admin module of a demo instance by running page bodies on an embedded server, then
 * checks the written output and the database rows the calls leave behind. One server is started
 * before all tests and stopped after them. Between those two steps a process-wide cookie manager
 * is installed, so a session cookie set by one request is sent with later ones. Tests store pages
 * with WebappServer.page, read and change rows with its query and sql helpers, and fetch pages
 * with server.get, whose result holds the HTTP status at index 0 and the body at index 1.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The admin module, called from pages of the demo instance.
 */
public class AdminTest {

    /**
     * Shared by every test in the class; it is created in start and stopped in stop, so a test
     * must not stop it itself.
     */
    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
        // Accepting all cookies into the default in-memory store lets the session made by one
        // request travel with the next ones, which the privilege test relies on.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The default handler is process-wide, so it is cleared before stopping; otherwise later
        // classes in the same JVM would keep sending these cookies.
        CookieHandler.setDefault(null);
        server.stop();
    }

    /** Stores a page with this body and returns what it writes. */
    private static String run(String body) throws Exception {
        return server.run(body);
    }

    /**
     * Parses the digits after the last '=' of a page URL as the page id, so a URL ending in '=42'
     * yields 42. With no '=' the index becomes 0, the whole URL is parsed and
     * NumberFormatException is thrown.
     */
    private static long id(String url) {
        return Long.parseLong(url.substring(url.lastIndexOf('=') + 1));
    }

    @Test
    public void reportsTheInstanceItsModulesAndMessages() throws Exception {
        // The for loop prints each module entry as '[name version]'. The pipes separate the
        // running checks for a known and an unknown instance and the database version. The warning
        // is added last and is checked separately on the info page.
        String out = run("$for(\"m\", admin.getModulesInfo(), {[$m[0] $m[1]]})|$admin.isInstanceRunning(\"demo\")"
                + "|$admin.isInstanceRunning(\"none\")|$admin.getDatabaseVersion()$admin.addInstanceWarning(\"disk almost full\")");
        assertTrue(out, out.contains("[admin 1.9.0]") && out.contains("[user 3.0.0]"));
        assertTrue(out, out.contains("|true|false|7.4.7"));
        // The warning must show on the instance's info page, which is fetched over HTTP rather
        // than read from the page output.
        assertTrue(((String) server.get("html.info?_I=demo")[1]).contains("disk almost full"));
    }

    @Test
    public void theDefaultPageIsStoredAndServed() throws Exception {
        // A fresh page becomes the default. The finally block restores default id 1 even when an
        // assertion fails, so later tests are unaffected.
        long other = id(WebappServer.page("<p>another start</p>"));
        try {
            run("$admin.setDefaultPageID(" + other + ")");
            // The setting is persisted as the DEFAULT_PAGE row of P_CONFIG, whose value is
            // compared with the id's string form.
            assertEquals(String.valueOf(other), WebappServer.query("select VALUE from P_CONFIG where NAME = 'DEFAULT_PAGE'"));
            // html.run is requested without a page id, so it serves the default page and now shows
            // the new body.
            assertTrue(((String) server.get("html.run?_I=demo")[1]).contains("another start"));
        } finally {
            run("$admin.setDefaultPageID(1)");
        }
    }

    @Test
    public void datesOfObjectsAndPagesByIdAndCode() throws Exception {
        long dated = id(WebappServer.page("dated"));
        // The object row and the page row share the id the page helper returned, so one id is
        // enough to set both timestamps directly in the database.
        WebappServer.sql("update P_OBJECTS set LAST_UPDATED = '2021-03-04 05:06:07' where ID = ?", dated);
        WebappServer.sql("update P_PAGES set CREATED = '2020-01-02 03:04:05' where ID = ?", dated);
        // The first two calls find the object by the code 'test.' plus the id, and the third finds
        // the page by numeric id. Formatting to minutes drops the seconds, so a stored 05:06:07
        // prints as 05:06.
        String out = run("$toString(admin.getObjectLastUpdated(\"test." + dated + "\"), \"yyyy-MM-dd HH:mm\")"
                + "|$toString(admin.getPageCreatedDate(\"test." + dated + "\"), \"yyyy-MM-dd HH:mm\")"
                + "|$toString(admin.getPageCreatedDate(" + dated + "), \"yyyy-MM-dd\")");
        assertEquals("2021-03-04 05:06|2020-01-02 03:04|2020-01-02", out.trim());
    }

    @Test
    public void aPrivilegeOnAPageGuardsItUntilRemoved() throws Exception {
        String guarded = WebappServer.page("<p>guarded</p>");
        long page = id(guarded);
        WebappServer.sql("update P_PAGES set IS_PROTECTED = 'Y' where ID = ?", page);
        // Adds a user, keeping its id in @u, then creates a privilege. The trimmed output is the
        // privilege id, which is pasted below as a literal into page code.
        String priv = run("$setParam(\"@u\", user.addUser(\"carol\", \"secret\"))$user.createPriv(\"guarded.view\", \"view\")").trim();

        // the session is made in a header object, which runs before the page's output starts
        String login = WebappServer.page("");
        // The header object gets the login page's id plus 50000 as its own id, and the next line
        // points the page row's header column at that id.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 1, 'login.carol', 'login', ?)",
                id(login) + 50000, "$session.createSession(\"carol\")");
        WebappServer.sql("update P_PAGES set P_OBJECT_ID_HEADER = ? where ID = ?", id(login) + 50000, id(login));
        // Requesting the login page creates the session, and the default cookie manager keeps its
        // cookie, so the guarded page is fetched as that user from here on.
        server.get(login);
        // A protected page with no privilege attached is still served to the logged-in session.
        assertTrue(((String) server.get(guarded)[1]).contains("guarded"));

        run("$admin.addPrivToPage(" + priv + ", " + page + ")");
        // The privilege was created but never granted to the user, so once it is attached to the
        // page the session gets 403.
        assertEquals(403, server.get(guarded)[0]);
        assertEquals(1L, ((Number) WebappServer.query("select count(*) from P_PAGES_PRIVS where P_PAGE_ID = ?", page)).longValue());

        run("$admin.delPrivFromPage(" + priv + ", " + page + ")");
        // Removing the privilege deletes its P_PAGES_PRIVS row, and the page answers 200 again.
        assertEquals(0L, ((Number) WebappServer.query("select count(*) from P_PAGES_PRIVS where P_PAGE_ID = ?", page)).longValue());
        assertEquals(200, server.get(guarded)[0]);
    }

    @Test
    public void cacheClearReloadsChangedCode() throws Exception {
        String page = WebappServer.page("<p>version 1</p>");
        long object = id(page);
        assertTrue(((String) server.get(page)[1]).contains("version 1"));
        WebappServer.sql("update P_OBJECTS set TAG = '<p>version 2</p>' where ID = ?", object);
        // Changing the tag only in the database leaves the cached compiled object in use, so the
        // old body is still served.
        assertTrue(((String) server.get(page)[1]).contains("version 1"));

        // Clearing the OBJECT cache for this id makes the next request reload the stored tag.
        run("$admin.cacheClear(\"OBJECT\", " + object + ")");
        assertTrue(((String) server.get(page)[1]).contains("version 2"));

        WebappServer.sql("update P_OBJECTS set TAG = '<p>version 3</p>' where ID = ?", object);
        // The ALL form clears every cached entry, so its id argument is null.
        run("$admin.cacheClear(\"ALL\", null)");
        assertTrue(((String) server.get(page)[1]).contains("version 3"));
    }

    @Test
    public void aConnectorIsAddedGivenTablesClosedAndRemoved() throws Exception {
        // Registers an in-memory HSQLDB connector with a last argument of false and fills it with
        // the Palio tables. The expected output shows a start.body object exists, no connection is
        // busy, a closed connector opens again on its next query, and a removed one raises 'No
        // such connector'.
        String out = run("$admin.connectorAdd(\"adm1\", \"jdbc:hsqldb:mem:adm1\", null, false)"
                + "$admin.createPalioTablesAll(\"adm1\")"
                + "objects $sql.readLine(\"adm1\", \"select count(*) from P_OBJECTS where CODE = 'start.body'\", [])"
                + " busy $admin.getConnectorBusy(\"adm1\")$admin.connectorClose(\"adm1\")"
                + " reopened $sql.readLine(\"adm1\", \"select count(*) from P_PAGES\", [])$admin.connectorRemove(\"adm1\", false)"
                + " removed $try({$sql.readLine(\"adm1\", \"select 1 from P_PAGES\", [])}, {$error.getMessage()})");
        assertEquals("objects [1] busy 0 reopened [1] removed No such connector: adm1", out.trim());

        // With true the connector is also stored as a P_CONNECTORS row, and removing it with true
        // deletes that row.
        run("$admin.connectorAdd(\"adm2\", \"jdbc:hsqldb:mem:adm2\", null, true)");
        assertEquals("jdbc:hsqldb:mem:adm2", WebappServer.query("select URL from P_CONNECTORS where NAME = 'adm2'"));
        run("$admin.connectorRemove(\"adm2\", true)");
        assertEquals(null, WebappServer.query("select URL from P_CONNECTORS where NAME = 'adm2'"));
    }

    @Test
    public void usersTablesAreCreatedInAnEmptyDatabase() throws Exception {
        // The five true flags build tables that include the user tables and P_GLOBAL_PARAMS. In
        // the new database the first user added gets id 1, userID finds it, and the params table
        // counts zero rows.
        String out = run("$admin.connectorAdd(\"adm3\", \"jdbc:hsqldb:mem:adm3\", null, false)"
                + "$admin.createPalioTables(\"adm3\", true, true, true, true, true)"
                + "$user.addUser(\"adm3\", \"dave\", \"pw\") $user.userID(\"adm3\", \"dave\")"
                + " $sql.readLine(\"adm3\", \"select count(*) from P_GLOBAL_PARAMS\", [])");
        assertEquals("1 1 [0]", out.trim());
    }

    @Test
    public void md5OfACompiledObjectIsUpdated() throws Exception {
        String page = WebappServer.page("<p>hashed</p>");
        long object = id(page);
        // The page is fetched first so its object is compiled before the MD5 is recomputed.
        assertTrue(((String) server.get(page)[1]).contains("hashed"));
        run("$admin.updateObjectMD5(" + object + ")");
        // The stored MD5 is the lowercase hex MD5 of the object's tag text.
        assertEquals(DigestUtils.md5Hex("<p>hashed</p>"), WebappServer.query("select MD5 from P_OBJECTS where ID = ?", object));
    }
}
