/*
 * Starts a server on an emptied database with an extra instance, slow, whose connector points at a
 * database that does not exist. It then inserts a user with an MD5 password, a body object holding
 * WHO, pages 60, 61 and 63 that use it, and a priv required by page 63. Two more instances copied
 * from demo.xml are added on the same tables: urls, which keeps sessions in the URL instead of
 * cookies, and sec, which sets runSecure. start waits until they answer. The tests then exercise
 * checksums, caching, login and logout, and redirects through Http.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * html.run: pages by id and the default page, checksums, login and logout with sessions in cookies
 * (demo) and in the URL (instance urls), the states and names an instance may be asked for.
 */
public class RunTest {

    private static WebappServer server;
    /** page 60 shows the session's user and connector maps; 61 is the same page, protected, and 63 needs a priv too */
    private static final String WHO = "user=$session.getUserName() all=$session.getConnectorAll() users=$session.getConnectorUser()";

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // The database does not exist, so this instance never finishes starting.
        // pagesByIdAndTheDefaultPage expects 503 from it.
        server.addInstance("slow", "<instance type=\"MASTER\"><connector name=\"palio\" class=\"PostgreSQLConnector\""
                + " url=\"jdbc:postgresql://127.0.0.1:5432/no_such_database\"><param name=\"user\" value=\"palio\"/>"
                + "<param name=\"password\" value=\"palio\"/></connector></instance>");
        server.start();
        server.waitForDemo();
        // The password column holds the raw MD5 digest of secret, which a login with
        // _Password=secret must match.
        byte[] secret = MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8));
        WebappServer.sql("insert into P_USERS (ID, STATUS, LOGIN, PASSWORD) values (61, 'N', 'anna', ?)", secret);
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (60, 1, 1, 'who', 'who', ?)", WHO);
        // All three pages show object 60 and skip the checksum. Page 61 is protected, and page 63
        // is protected and also bound to priv 63 through P_PAGES_PRIVS.
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, IS_PROTECTED, CODE, NAME)"
                + " values (60, 1, 60, 'Y', 'N', 'who', 'who'), (61, 1, 60, 'Y', 'Y', 'who.protected', 'who'), (63, 1, 60, 'Y', 'Y', 'who.priv', 'who')");
        WebappServer.sql("insert into P_PRIVS (ID, P_TREE_TYPE_ID, CODE, NAME) values (63, 1, 'run.priv', 'run.priv')");
        WebappServer.sql("insert into P_PAGES_PRIVS (P_PRIV_ID, P_PAGE_ID) values (63, 63)");
        // instances of their own on the same tables, started once the tables exist
        String xml = new String(Files.readAllBytes(new File(server.getWebInf(), "instances/demo.xml").toPath()), StandardCharsets.UTF_8);
        // Swaps the session attributes of the demo copy from cookies to the URL.
        server.addInstance("urls", xml.replace("cookies=\"true\" url=\"false\"", "cookies=\"false\" url=\"true\""));
        // Adds a URL element with runSecure to another copy.
        server.addInstance("sec", xml.replace("</instance>", "<URL runSecure=\"true\"/></instance>"));
        // The new instances are started from a page that calls
        // PalioServer.startInstancesForDirectory, because the server is already running.
        server.get(WebappServer.page("$import(palio.PalioServer)$PalioServer.startInstancesForDirectory()"));
        for (String name : new String[] {"urls", "sec"})
            for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until;) {
                Object status = server.get("html.run?_I=" + name + "&_P=60")[0];
                if (!status.equals(400) && !status.equals(503))
                    break;
                Thread.sleep(200);
            }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void pagesByIdAndTheDefaultPage() throws Exception {
        assertTrue(((String) server.get("html.run?_I=demo")[1]).contains("<h1>palio 7.4.7</h1>"));
        Object[] page = server.get(WebappServer.checksummed("_Instance=demo&_PageID=1"));
        assertEquals(200, page[0]);
        assertTrue((String) page[1], ((String) page[1]).contains("<h1>palio 7.4.7</h1>"));
        String amp = "_Instance=demo&amp;_PageID=1";
        // The checksum is computed over the query with &amp; left in, exactly as it is sent, and
        // that request gets 200.
        assertEquals(200, server.get("html.run?" + amp + "&amp;_CheckSum=" + (amp + "8023123").hashCode())[0]);
        // an HTTP/1.0 request may name no host
        URL demo = new URL(server.url("html.run?_I=demo"));
        // A raw socket sends a request line with no Host header, and the answer is read to the end
        // of the stream.
        try (Socket socket = new Socket(demo.getHost(), demo.getPort())) {
            socket.getOutputStream().write(("GET " + demo.getFile() + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("<h1>palio 7.4.7</h1>"));
        }

        // An unknown instance name gets 400 with an error text naming it.
        Object[] unknown = server.get("html.run?_I=nope");
        assertEquals(400, unknown[0]);
        assertTrue((String) unknown[1], ((String) unknown[1]).contains("BRAK INSTANCJI nope"));
        // slow never reaches its database, so it stays starting
        assertEquals(503, server.get("html.run?_I=slow")[0]);
        // html.info still lists the instance that is still starting.
        assertTrue(((String) server.get("html.info?_Instance=slow")[1]).contains("slow"));
    }

    @Test
    public void aWrongChecksumIsRefusedOrShowsTheChecksumErrorPage() throws Exception {
        Object[] wrong = server.get("html.run?_Instance=demo&_PageID=1&_CheckSum=12");
        assertEquals(400, wrong[0]);
        assertFalse((String) wrong[1], ((String) wrong[1]).contains("<h1>palio"));
        assertEquals(400, server.get("html.run?_Instance=demo&_PageID=1")[0]);

        // With a checksum error page set, the wrong checksum shows page 60 instead: user= all=
        // means no user and no connectors. The finally block resets the setting so other tests see
        // 400 again.
        server.get(WebappServer.page("$admin.setErrorCheckSumPageID(60)"));
        try {
            Object[] page = server.get("html.run?_Instance=demo&_PageID=1&_CheckSum=12");
            assertEquals(200, page[0]);
            assertTrue((String) page[1], ((String) page[1]).startsWith("user= all="));
        } finally {
            server.get(WebappServer.page("$admin.setErrorCheckSumPageID(null)"));
        }
    }

    @Test
    public void anUnchangedStaticPageIsNotSentAgain() throws Exception {
        // Object type 201 with fixed text and a LAST_UPDATED time. Its page answers 304 when
        // If-Modified-Since equals its Last-Modified, and 200 for an earlier date.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG, LAST_UPDATED) values (62, 1, 201, 'static', 'static', 'fixed text', ?)",
                Timestamp.valueOf("2020-01-02 03:04:05"));
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (62, 1, 62, 'Y', 'static', 'static')");
        Http first = request("html.run?_I=demo&_P=62");
        assertEquals(200, first.status);
        assertEquals("fixed text", first.body().trim());
        Http again = request("html.run?_I=demo&_P=62", "If-Modified-Since", first.header("Last-Modified"));
        assertEquals(304, again.status);
        assertEquals(200, request("html.run?_I=demo&_P=62", "If-Modified-Since", "Sat, 01 Jan 2000 00:00:00 GMT").status);
    }

    @Test
    public void loginAndLogoutWithTheSessionInCookies() throws Exception {
        // Login answers 302 and sets the palio_demo__si cookie. cookies() keeps only the
        // name=value parts to send back.
        Http login = request("html.run?_Instance=demo&_PageID=60&_Action=Login&_UserName=anna&_Password=secret");
        assertEquals(302, login.status);
        String cookies = login.cookies();
        assertTrue(cookies, cookies.contains("palio_demo__si="));
        assertTrue(request("html.run?_I=demo&_P=61", "Cookie", cookies).body().startsWith("user=anna "));
        // Page 63 needs priv 63, which the inserted user lacks, so the answer is 403.
        assertEquals(403, request("html.run?_I=demo&_P=63", "Cookie", cookies).status);

        Http logout = request("html.run?_Instance=demo&_PageID=60&_Action=Logout", "Cookie", cookies);
        assertEquals(302, logout.status);
        // The logout redirect drops the _Action parameter.
        assertFalse(logout.header("Location"), logout.header("Location").contains("_Action"));
        // After logout the protected page redirects to the page named by _LoginID with
        // _Error=NoSession.
        Http protectedPage = request("html.run?_I=demo&_P=61&_LoginID=60", "Cookie", cookies);
        assertEquals(302, protectedPage.status);
        assertTrue(protectedPage.header("Location"), protectedPage.header("Location").contains("_PageID=60&amp;_Error=NoSession"));

        // A wrong password redirects with _Error=BadLogin.
        Http bad = request("html.run?_Instance=demo&_PageID=60&_Action=Login&_UserName=anna&_Password=wrong");
        assertTrue(bad.header("Location"), bad.header("Location").contains("_Error=BadLogin"));
        assertFalse(bad.cookies(), bad.cookies().contains("palio_demo__si=6"));
    }

    @Test
    public void loginAndLogoutByTheShortNamesEndWithoutTheAction() throws Exception {
        Http login = request("html.run?_I=demo&_P=60&_A=Login&_UserName=anna&_Password=secret");
        // The short names _I, _P and _A work like the long ones, and the redirect drops _A.
        assertFalse(login.header("Location"), login.header("Location").contains("_A="));
        // the browser follows the redirect, which keeps the session
        Http next = request(login.header("Location").substring(server.url("").length()), "Cookie", login.cookies());
        assertTrue(next.body(), next.body().startsWith("user=anna "));

        Http logout = request("html.run?_I=demo&_P=60&_A=Logout", "Cookie", login.cookies());
        assertFalse(logout.header("Location"), logout.header("Location").contains("_A="));
        // _A is dropped as well when the query separates parameters with &amp;.
        Http amp = request("html.run?_I=demo&amp;_P=60&amp;_A=Logout", "Cookie", login.cookies());
        assertFalse(amp.header("Location"), amp.header("Location").contains("_A="));
    }

    @Test
    public void sessionsInTheUrl() throws Exception {
        Http login = request("html.run?_I=urls&_P=60&_A=Login&_UserName=anna&_Password=secret");
        String location = login.header("Location");
        // On urls the login redirect carries the session in the query as _si instead of in a
        // cookie.
        assertTrue(location, location.contains("html.run?_si="));
        assertTrue(request(location.substring(server.url("").length())).body().startsWith("user=anna "));
        // Takes the query from just after '?' up to &amp;_P, which holds the session parameters,
        // so they can be appended to later requests.
        String query = location.substring(location.indexOf('?') + 1, location.indexOf("&amp;_P"));
        assertTrue(request("html.run?_I=urls&_P=61&" + query).body().startsWith("user=anna "));

        Http logout = request("html.run?_I=urls&_P=60&_A=Logout&" + query);
        // The logout redirect keeps none of _A, _si or _sk.
        assertFalse(logout.header("Location"), logout.header("Location").matches(".*_(A|si|sk)=.*"));
        // The old session parameters no longer open protected page 61, so the answer is a
        // redirect.
        assertEquals(302, request("html.run?_I=urls&_P=61&" + query).status);
    }

    @Test
    public void connectorMapsAreReadFromTheirOwnCookies() throws Exception {
        // The palio_demo__ac cookie fills both the all and users maps, while __uc fills only
        // users.
        assertTrue(request("html.run?_I=demo&_P=60", "Cookie", "palio_demo__ac=palio").body().startsWith("user= all=palio users=palio"));
        assertTrue(request("html.run?_I=demo&_P=60", "Cookie", "palio_demo__uc=palio").body().startsWith("user= all= users=palio"));
    }

    @Test
    public void aSecureInstanceRedirectsPlainRequestsToHttps() throws Exception {
        // A plain request to sec gets a 301 to the https form of the same address, with an empty
        // body.
        Http page = request("html.run?_I=sec&_P=60");
        assertEquals(301, page.status);
        assertEquals("https://127.0.0.1/palio/html.run?_I=sec&_P=60", page.header("Location"));
        assertEquals("", page.body());
    }

    private static Http request(String path, String... headers) throws Exception {
        return Http.request(server, path, headers);
    }
}
