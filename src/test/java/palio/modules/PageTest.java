/*
 * Runs page-module, media-module and time-module calls as page code on one shared demo server,
 * then fetches the URLs that code returns over HTTP to check status and body. run renders a body
 * through server.run; id, path and header turn the URLs it returns into page ids and
 * webapp-relative paths, or attach header code to a page. The JVM-wide CookieManager installed in
 * start and removed in stop keeps cookies between requests, which the cookie check in
 * redirectsStatusesAndCookies needs. All tests share one server and database, so each test makes
 * its own pages instead of reusing another test's.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import palio.WebappServer;

/**
 * The page module (URLs, request and response, cookies, uploads, unique ids) and the media and time
 * modules, called from pages of the demo instance.
 */
public class PageTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
        // A null store gives the manager its default in-memory store, and ACCEPT_ALL accepts
        // cookies from any host. java.net URL connections in this JVM consult the default handler,
        // so a cookie set by one response goes out with later requests.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The handler is JVM-wide, so it is cleared here to keep this jar from following into
        // other test classes run in the same JVM.
        CookieHandler.setDefault(null);
        server.stop();
    }

    private static String run(String body) throws Exception {
        // Trimming drops the whitespace a rendered page has around its output, so the assertions
        // can compare exact strings.
        return server.run(body).trim();
    }

    private static long id(String url) {
        // Reads the digits after the last '=', so a URL ending in "=42" gives 42; anything after
        // those digits makes parseLong throw.
        return Long.parseLong(url.substring(url.lastIndexOf('=') + 1));
    }

    /** A page URL as page code writes it, made relative to the webapp. */
    private static String path(String url) {
        // For example "/palio/html.run?_Instance=demo&amp;_PageID=5" becomes
        // "html.run?_Instance=demo&_PageID=5", the form server.get accepts.
        return url.replace("&amp;", "&").replaceFirst("^/palio/", "");
    }

    /** Adds a header object, which runs before the page's output starts. */
    private static void header(String page, String code) throws Exception {
        // The header's id is the page id plus 50000, so each page gets its own header row; calling
        // this twice for one page inserts the same ID twice.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 1, ?, 'header', ?)",
                id(page) + 50000, "header." + id(page), code);
        WebappServer.sql("update P_PAGES set P_OBJECT_ID_HEADER = ? where ID = ?", id(page) + 50000, id(page));
    }

    @Test
    public void pageUrlsCarryTheirParametersUnderAChecksum() throws Exception {
        String target = WebappServer.page("<p>x=$x y=$y</p>");
        // With NO_CHECKSUM set to 'N' the page demands a checksum, so every URL made for it ends
        // in _CheckSum and altered parameters are refused.
        WebappServer.sql("update P_PAGES set NO_CHECKSUM = 'N' where ID = ?", id(target));
        String byId = path(run("$page.pageURL(" + id(target) + ", \"&x=1&y=2\")"));
        String byCode = path(run("$page.url(\"test." + id(target) + "\", \"&x=3\")"));
        // The parameters keep the order they were given in, and _CheckSum comes after all of them.
        assertTrue(byId, byId.startsWith("html.run?_Instance=demo&_PageID=" + id(target) + "&x=1&y=2&_CheckSum="));
        assertEquals("<p>x=1 y=2</p>", ((String) server.get(byId)[1]).trim());
        // The URL built from the page code passes only x, so $y renders empty.
        assertEquals("<p>x=3 y=</p>", ((String) server.get(byCode)[1]).trim());
        // Changing a signed parameter while keeping the old checksum must be answered with 400.
        assertEquals(400, server.get(byId.replace("y=2", "y=5"))[0]);
    }

    @Test
    public void aPageThatRequiresAUniqueIdServesItsUrlOnce() throws Exception {
        String target = WebappServer.page("<p>once</p>");
        WebappServer.sql("update P_PAGES set REQ_UNIQUE_ID = 'Y' where ID = ?", id(target));
        String url = path(run("$page.pageURL(" + id(target) + ")"));
        assertTrue(url, url.contains("&_UniqueID="));
        assertEquals(200, server.get(url)[0]);
        // The second fetch of the same unique-id URL gets 403, and so does the bare page URL that
        // carries no unique id.
        assertEquals(403, server.get(url)[0]);
        assertEquals(403, server.get(target)[0]);
    }

    @Test
    public void redirectsStatusesAndCookies() throws Exception {
        String redirecting = WebappServer.page("");
        // The header runs before any output, so the redirect can still set the status and the
        // Location header; the expected result is 302.
        header(redirecting, "$page.redirectHeader(\"html.run?_I=demo\")");
        assertEquals(302, server.get(redirecting)[0]);

        String missing = WebappServer.page("gone");
        header(missing, "$page.setStatus(404)");
        assertEquals(404, server.get(missing)[0]);

        String setting = WebappServer.page("set");
        header(setting, "$page.addCookie(\"lang\", \"en\")");
        // This response's Set-Cookie is kept by the default CookieManager, and run then sends it
        // back, so getCookie sees "lang".
        server.get(setting);
        assertEquals("en|GET|" + server.url("").replaceFirst("^http://", "").replaceFirst("/palio/$", ""),
                run("$page.getCookie(\"lang\")|$page.getRequestMethod()|$page.getHeader(\"Host\")"));
    }

    @Test
    public void uploadsAndTheRequestBody() throws Exception {
        String target = WebappServer.page("$page.isUploadRequest() $file[1] $file[2] $file[3] $note");
        String boundary = "b0undary";
        // A hand-built multipart body: each part starts with "--" plus the boundary, and the
        // closing line adds a further "--".
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\dir\\a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n";
        // file[1] is the name without its Windows directory, file[2] the 5 bytes of "hello" and
        // file[3] the part's content type; the note field is read like any parameter.
        assertEquals("true a.txt 5 text/plain hi", post(target, "multipart/form-data; boundary=" + boundary, body).trim());

        String echo = WebappServer.page("$page.isUploadRequest()|$page.getRequestContent()");
        // A plain-text POST is not an upload, and the expected content shows its CRLF line breaks
        // as "\n".
        assertEquals("false|line 1\nline 2", post(echo, "text/plain", "line 1\r\nline 2").trim());
    }

    @Test
    public void urlContentIsFetchedWithAndWithoutAuthorization() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/doc", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Echoes the Authorization header, which prints as "null" when the request has
                // none.
                byte[] answer = ("auth=" + exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        peer.start();
        try {
            String url = "http://127.0.0.1:" + peer.getAddress().getPort() + "/doc";
            // Basic authorization sends the Base64 of "u:p", which is "dTpw"; the two-argument
            // call with a charset sends no credentials.
            assertEquals("auth=Basic dTpw\n|auth=null", run("$page.urlContent(\"" + url + "\", \"u\", \"p\")|$page.urlContent(\"" + url
                    + "\", \"UTF-8\")"));
        } finally {
            // The peer is stopped in finally, with no delay, so its port is freed even when the
            // assertion fails.
            peer.stop(0);
        }
    }

    @Test
    public void mediaIsServedThroughItsUrls() throws Exception {
        // Media row 80 holds the 5 bytes "hello", matching DOC_SIZE.
        WebappServer.sql("insert into P_MEDIA (ID, P_TREE_TYPE_ID, DOC_SIZE, CODE, NAME, FILE_NAME, CONTENT) values (80, 1, 5, 'img.logo.png', 'logo', 'logo.png', ?)",
                "hello".getBytes(StandardCharsets.UTF_8));
        String out = run("$media.url(\"img.logo.png\")|$page.mediaURL(80)|$java.util.Arrays.toString(media.get(\"img.logo.png\"))");
        String[] parts = out.split("\\|");
        assertEquals("hello", server.get(path(parts[0]))[1]);
        assertEquals("hello", server.get(path(parts[1]))[1]);
        // The byte values of "hello" in ASCII.
        assertEquals("[104, 101, 108, 108, 111]", parts[2]);
        // Adding _AsAttachment in front of the checksum changes the signed parameters, so the
        // media URL is refused with 400.
        assertEquals(400, server.get(path(parts[1]).replace("&_CheckSum", "&_AsAttachment=true&_CheckSum"))[0]);

        // With true a mime type id is returned for image/webp; the lookup with false must then
        // find the same id, while an unknown type renders empty.
        String mime = run("$media.getMimeTypeId(\"image/webp\", true)");
        assertEquals(mime + "|image/webp|", run("$media.getMimeTypeId(\"image/webp\", false)|$media.getMimeTypeValue(" + mime
                + ")|$media.getMimeTypeId(\"image/none\", false)"));
    }

    @Test
    public void dateArithmeticOfTheTimeModule() throws Exception {
        // Day iteration includes both ends, even though the start is at 13:00, and 2024 is a leap
        // year, so 02-29 appears. Shifting Jan 31 by a month gives Feb 29. Adding a day to Dec 31
        // crosses into 2025. Friday 2024-03-01 gives 6, the Polish name of Friday. Rolling Dec 5
        // by a month gives Jan 5 of the same year.
        assertEquals("[02-27][02-28][02-29][03-01]|2024-02-29|2025-01-01|6 Piątek|1,1,16,0,0,0,|2024-01-05",
                run("$time.forEachDay(\"d\", toDate(\"2024-02-27 13:00\", \"yyyy-MM-dd HH:mm\"), toDate(\"2024-03-01\", \"yyyy-MM-dd\"), {[$toString(d, \"MM-dd\")]})"
                        + "|$toString(time.shift(toDate(\"2024-01-31\", \"yyyy-MM-dd\"), \"MONTH\", 1), \"yyyy-MM-dd\")"
                        + "|$toString(time.addDays(toDate(\"2024-12-31\", \"yyyy-MM-dd\"), 1), \"yyyy-MM-dd\")"
                        + "|$time.dayOfWeek(toDate(\"2024-03-01\", \"yyyy-MM-dd\")) $time.nameOfDayPL(toDate(\"2024-03-01\", \"yyyy-MM-dd\"))"
                        + "|$for(\"x\", time.compareByField(toDate(\"2024-03-05\", \"yyyy-MM-dd\"), toDate(\"2023-01-20\", \"yyyy-MM-dd\")), {$x,})"
                        + "|$toString(time.roll(toDate(\"2024-12-05\", \"yyyy-MM-dd\"), \"MONTH\", 1), \"yyyy-MM-dd\")"));
        // A start after the end is refused, and the message caught by $try names the order
        // dateFrom > dateTo.
        assertTrue(run("$try({$time.forEachDay(\"d\", time.tomorrow(), time.today(), {x})}, {$error.getMessage()})").contains("dateFrom > dateTo"));
    }

    /**
     * Posts the body with the given content type and returns the answer as UTF-8. getInputStream
     * throws for an error status, so this only returns for successful answers. The loop stops when
     * read returns -1.
     */
    private static String post(String path, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            answer.write(buffer, 0, n);
        return answer.toString("UTF-8");
    }
}
