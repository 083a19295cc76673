/*
 * Sets up three loopback peers inside this JVM. A JDK HttpServer records every request and answers
 * according to its path. A raw TCP socket replies "pong " plus the first line it reads. A
 * MockFtpServer holds user joe with /data/a.txt. The demo instance is then booted with tcp and ftp
 * connectors plus sms and recaptcha modules aimed at those peers. Tests drive modules through
 * template pages, or through Groovy pages that groovy() stores in the database, then check the
 * rendered reply and, through request(), what the HTTP peer was sent.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import palio.WebappServer;

/**
 * The modules that talk to outside servers over HTTP, TCP and FTP (net, rest, sms, recaptcha, ftp),
 * each against a peer on loopback in this JVM.
 */
public class NetTest {

    static HttpServer http;
    static ServerSocket tcp;
    static FakeFtpServer ftp;
    static WebappServer server;
    /**
     * Ends with "/", so tests append paths such as "siteverify" or "get" directly.
     */
    static String base;
    /** What the HTTP peer was sent: method, path and query, then the body. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Source of page and object ids; incrementAndGet makes the first stored Groovy page 7001 and
     * keeps ids distinct across calls.
     */
    static final AtomicLong ids = new AtomicLong(7000);

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the system pick a free port, which base reads back after start.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The body is read before anything else so it can be both recorded and echoed.
                String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                requests.add(request + "\n" + body);
                String path = exchange.getRequestURI().getPath();
                // By default the reply is "METHOD URI|body", e.g. "GET /get?q=a+b|", which the net
                // tests compare against.
                String reply = request + "|" + body;
                int status = 200;
                // The SMS gateway answers "OK:77:0.1:48500000000" unless the body has
                // message=fail, which gives "ERROR:102"; the SMS tests later find 77 and 102 in
                // the database.
                if (path.equals("/send.do"))
                    reply = body.contains("message=fail") ? "ERROR:102" : "OK:77:0.1:48500000000";
                else if (path.equals("/siteverify"))
                    reply = "{\n  \"success\": " + body.contains("secret=s3cret&response=tok") + "\n}";
                else if (path.startsWith("/json"))
                    reply = "{\"name\": \"palio\"}";
                else if (path.equals("/missing"))
                    status = 404;
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // The JSON type matters to the REST client parsing resp.data.
                exchange.getResponseHeaders().add("Content-Type", path.startsWith("/json") ? "application/json" : "text/plain");
                // The length is known up front, so the response is sent with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";

        // a TCP peer that answers each line and closes
        tcp = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // Serves one connection at a time. Each connection is read up to the first newline or end
        // of stream, answered with "pong " plus the line, and then closed by try-with-resources.
        // Once stop() closes the socket, accept throws, the exception is swallowed, and the loop
        // ends on isClosed.
        Thread peer = new Thread() {
            public void run() {
                while (!tcp.isClosed()) {
                    try (Socket s = tcp.accept()) {
                        InputStream in = s.getInputStream();
                        StringBuilder line = new StringBuilder();
                        for (int c; (c = in.read()) >= 0 && c != '\n';)
                            line.append((char) c);
                        s.getOutputStream().write(("pong " + line).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        // A daemon thread so that a blocked accept cannot keep the JVM alive.
        peer.setDaemon(true);
        peer.start();

        ftp = new FakeFtpServer();
        // 0 asks for a free control port; getServerControlPort is read after start for the
        // connector URL.
        ftp.setServerControlPort(0);
        // Login joe/secret with /data as its home directory, which is created in the fake file
        // system below.
        ftp.addUserAccount(new UserAccount("joe", "secret", "/data"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/data"));
        files.add(new FileEntry("/data/a.txt", "alpha"));
        ftp.setFileSystem(files);
        ftp.start();

        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // Adds the tcp and ftp connectors (passive transfers), an sms module whose serviceUrl is
        // the HTTP peer's root, and a recaptcha module whose VerifyUrl is the peer's /siteverify.
        server.addInstance("demo", xml.replace("</instance>",
                "<connector name=\"tcp\" url=\"tcp://127.0.0.1:" + tcp.getLocalPort() + "\"/>"
                + "<connector name=\"ftp\" url=\"ftp://127.0.0.1:" + ftp.getServerControlPort() + "\"><param name=\"user\" value=\"joe\"/>"
                + "<param name=\"password\" value=\"secret\"/><param name=\"transferType\" value=\"PASSIVE\"/></connector>"
                + "<module name=\"sms\"><param name=\"serviceApiImplClass\" value=\"palio.modules.sms.impl.SmsApiPlImpl\"/>"
                + "<param name=\"username\" value=\"smsuser\"/><param name=\"password\" value=\"smspass\"/>"
                + "<param name=\"connectorName\" value=\"palio\"/><param name=\"serviceUrl\" value=\"" + base + "\"/></module>"
                + "<module name=\"recaptcha\"><param name=\"PublicKey\" value=\"site\"/><param name=\"PrivateKey\" value=\"s3cret\"/>"
                + "<param name=\"VerifyUrl\" value=\"" + base + "siteverify\"/></module></instance>"));
        server.start();
        server.waitForDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        http.stop(0);
        tcp.close();
        ftp.stop();
    }

    /**
     * Copies the stream through a 4 KB buffer until read returns no more bytes.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static String get(String path) throws IOException {
        return (String) server.get(path)[1];
    }

    /** Stores a page of the demo instance whose body is a Groovy script; returns its address. */
    static String groovy(WebappServer server, String code) throws Exception {
        // The same id serves as both the P_OBJECTS row holding the script and the P_PAGES row
        // whose body points at that object.
        long id = ids.incrementAndGet();
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, ?, ?)",
                id, "exttest.G" + id, "test", code);
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, ?)",
                id, id, "exttest.G" + id, "test");
        // the class is compiled from a file, which the cache clear of the object writes
        server.get(WebappServer.page("$admin.cacheClear(\"OBJECT\", " + id + ")"));
        // A relative page address; the tests pass it to get().
        return "html.run?_I=demo&_P=" + id;
    }

    /** The last request the HTTP peer took for a path. */
    static String request(String path) {
        // Scans newest first and matches " /" plus the argument. For example, "json?" matches "GET
        // /json?a=1" but not "POST /jsonpost". It returns null when nothing matches.
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).contains(" /" + path))
                return requests.get(i);
        return null;
    }

    @Test
    public void netModuleGetsAndPostsOverHttp() throws Exception {
        // Calls the Net helpers straight from Groovy; "~~" separates the three replies so they can
        // be split apart.
        String html = get(groovy(server, "def net = palio.modules.Net\n"
                + "print new String(net.httpGet('" + base + "get', [q: 'a b'])) + '~~'\n"
                + "print new String(net.httpPost('" + base + "post', [x: '1', y: ['2', '3'] as Object[]])) + '~~'\n"
                + "print new String(net.httpPostMultipart('" + base + "multi', [x: 'text'], [f: ['data'.bytes, 'f.txt', null, 'text/plain'] as Object[]], null, null))"));
        String[] replies = html.split("~~");
        // The space in 'a b' arrives form-encoded as '+'.
        assertEquals("GET /get?q=a+b|", replies[0]);
        // An Object[] value repeats its key, so y gives y=2&y=3.
        assertEquals("POST /post|x=1&y=2&y=3", replies[1]);
        assertTrue(replies[2], replies[2].contains("name=\"x\"") && replies[2].contains("filename=\"f.txt\"") && replies[2].contains("data"));
    }

    @Test
    public void netModuleFailsOnAnErrorStatusAndPostsTextOnlyMultipart() throws Exception {
        // $try turns the 404 failure into "failed: " plus the error message, which must name the
        // status.
        String html = get(WebappServer.page("$try({$net.httpGet(\"" + base + "missing\", null)}, {failed: $error.getMessage()})"));
        assertTrue(html, html.contains("failed: ") && html.contains("404"));
        // a multipart post without files still carries its fields
        get(groovy(server, "palio.modules.Net.httpPostMultipart('" + base + "textonly', [x: 'only text'], null, null, null)"));
        assertTrue(request("textonly"), request("textonly").contains("only text"));
    }

    @Test
    public void netModuleTalksTcpThroughAConnector() throws Exception {
        // Sends "ping\n" through the tcp connector; the peer echoes the line without the newline.
        String html = get(WebappServer.page("[$net.read(\"tcp\", \"ping\\n\")]"));
        assertTrue(html, html.endsWith("[pong ping]"));
    }

    @Test
    public void restModuleGetsPostsPutsAndDeletes() throws Exception {
        // The client is set to JSON, so the post and put maps are sent as JSON bodies while the
        // get and delete maps become query strings.
        String html = get(groovy(server, "def rest = palio.modules.REST\n"
                + "def client = rest.createRESTClient('" + base + "')\n"
                + "rest.setContentType(client, groovyx.net.http.ContentType.JSON)\n"
                + "def resp = rest.get(client, '/json', [a: '1'])\n"
                + "print resp.status + ' ' + resp.data.name + ';'\n"
                + "rest.post(client, '/jsonpost', [b: '2'])\n"
                + "rest.put(client, '/jsonput', [c: '3'])\n"
                + "print rest.delete(client, '/jsondelete', [d: '4']).status"));
        // Worked result: the get prints its status and the parsed name, "200 palio;", then the
        // delete's status 200.
        assertEquals("200 palio;200", html);
        // GET and DELETE carry no body, so the recorded entry ends right after the newline.
        assertEquals("GET /json?a=1\n", request("json?"));
        assertEquals("POST /jsonpost\n{\"b\":\"2\"}", request("jsonpost"));
        assertEquals("PUT /jsonput\n{\"c\":\"3\"}", request("jsonput"));
        assertEquals("DELETE /jsondelete?d=4\n", request("jsondelete"));
    }

    @Test
    public void smsModuleSendsThroughTheGatewayAndKeepsTheMessage() throws Exception {
        // Sends "hello" from sender "Palio" as type FLASH, which the request should carry as
        // flash=1.
        String html = get(WebappServer.page("$sms.send(\"500000000\", \"hello\", \"Palio\", null, \"FLASH\")sent"));
        assertTrue(html, html.endsWith("sent"));
        // The recorded request is URL-decoded before the checks.
        String sent = URLDecoder.decode(request("send.do"), "UTF-8");
        // The password must be sent as the MD5 of smspass in lowercase hex; %032x keeps leading
        // zeros so the string is always 32 digits.
        assertTrue(sent, sent.contains("to=500000000,") && sent.contains("flash=1") && sent.contains("message=hello")
                && sent.contains("password=" + String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest("smspass".getBytes(StandardCharsets.UTF_8))))));
        // The message is stored with its type, and the id 77 from the gateway reply is stored on
        // its recipient.
        assertEquals("hello", WebappServer.query("select CONTENT from SMS_MESSAGES where TYPE = 'FLASH'"));
        assertEquals("77", WebappServer.query("select r.PROVIDER_ID from SMS_MESSAGE_RECIPIENTS r, SMS_MESSAGES m "
                + "where m.ID = r.MESSAGE_ID and m.CONTENT = 'hello'"));
    }

    @Test
    public void smsGatewayErrorsAndRejectedRecipientsAreStored() throws Exception {
        get(WebappServer.page("$sms.send(\"600000000\", \"fail\", \"Palio\", null, null)"));
        // A body containing message=fail draws ERROR:102, which must be kept as the message's
        // ERROR_CODE.
        assertEquals("102", WebappServer.query("select ERROR_CODE from SMS_MESSAGES where CONTENT = 'fail'"));
        // the gateway answers for 48500000000 only
        get(WebappServer.page("$sms.send([\"500000000\", \"700000000\"], \"two\", \"Palio\", null, null)"));
        assertEquals("REJECTED", WebappServer.query("select STATUS from SMS_MESSAGE_RECIPIENTS where PHONE_NUMBER = '700000000'"));
    }

    @Test
    public void recaptchaAnswerIsCheckedByTheVerifyService() throws Exception {
        // The response token tok is passed as a page parameter. checkAnswer() sends it with the
        // secret and gets true; checkAnswer("other") does not match and gets false.
        String html = get(WebappServer.page("$recaptcha.createHTML()|$recaptcha.checkAnswer()|$recaptcha.checkAnswer(\"other\")")
                + "&g-recaptcha-response=tok");
        assertTrue(html, html.contains("data-sitekey=\"site\"") && html.endsWith("|true|false"));
    }

    @Test
    public void ftpModuleStoresListsRetrievesAndManagesFiles() throws Exception {
        // A local upload source holding the 8 bytes "uploaded", plus a second temp file to receive
        // the download; both are deleted in finally.
        File local = File.createTempFile("ftp", ".txt");
        Files.write(local.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
        File back = File.createTempFile("ftp", ".txt");
        try {
            String path = local.getAbsolutePath();
            // In one page it uploads, makes sub, renames a.txt to b.txt, lists /data, prints
            // up.txt's size, downloads b.txt, then deletes up.txt and removes sub.
            String html = get(WebappServer.page("$ftp.storeFile(\"ftp\", \"/data/up.txt\", \"" + path + "\", \"BINARY\")"
                    + "$ftp.makeDirectory(\"ftp\", \"/data/sub\")$ftp.renameFile(\"ftp\", \"/data/a.txt\", \"/data/b.txt\")"
                    + "$for(\"f\", ftp.listFiles(\"ftp\", \"/data\"), {[$f]})|$ftp.getFileSize(\"ftp\", \"/data/up.txt\")"
                    + "$ftp.retriveFile(\"ftp\", \"/data/b.txt\", \"" + back.getAbsolutePath() + "\")"
                    + "$ftp.deleteFile(\"ftp\", \"/data/up.txt\")$ftp.removeDirectory(\"ftp\", \"/data/sub\")"));
            // The listing is taken after the rename and before the deletes; 8 is the length of
            // "uploaded".
            assertTrue(html, html.endsWith("[b.txt][sub][up.txt]|8"));
            // The downloaded file is the renamed a.txt, so it holds "alpha".
            assertEquals("alpha", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
            assertEquals(false, ftp.getFileSystem().exists("/data/up.txt"));
            assertEquals(false, ftp.getFileSystem().exists("/data/sub"));
        } finally {
            local.delete();
            back.delete();
        }
    }
}
