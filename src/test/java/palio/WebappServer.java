package palio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as the build explodes it (target/palio-7.4.0), started in an embedded Jetty at /palio.
 * The tests run on a copy (hard links) whose demo instance uses the database palio_test (or the one
 * the system property palio.test.db names); tests may add instance files of their own.
 */
public class WebappServer {

    public static final String DB = System.getProperty("palio.test.db", "palio_test");
    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;

    private static final AtomicLong ids = new AtomicLong(1000);
    private static final AtomicLong copies = new AtomicLong();

    private final File webapp;
    private Server server;

    public WebappServer() throws IOException {
        File exploded = new File("target/palio-7.4.0");
        // a copy of its own per server: a stopped server's threads may still write into the last one
        webapp = new File("target/test-webapp-" + copies.incrementAndGet());
        deleteTree(webapp.toPath());
        mirror(exploded.toPath(), webapp.toPath());
        File demo = new File(webapp, "WEB-INF/instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        demo.delete();
        Files.write(demo.toPath(), xml.replace("/palio\"", "/" + DB + "\"").getBytes(StandardCharsets.UTF_8));
    }

    public File getWebInf() {
        return new File(webapp, "WEB-INF");
    }

    /** A server on an empty test database, started, with its demo instance running. */
    public static WebappServer startDemo() throws Exception {
        emptyDatabase();
        WebappServer server = new WebappServer();
        server.start();
        server.waitForDemo();
        return server;
    }

    /** Writes an instance file of the test's own (WEB-INF/instances/name.xml), read at the next start. */
    public void addInstance(String name, String xml) throws IOException {
        Files.write(new File(getWebInf(), "instances/" + name + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores an object of the page language (type 1) and a page of the demo instance with that body,
     * which takes any parameters without a checksum; returns the page's html.run address.
     */
    public static String page(String body) throws Exception {
        long id = ids.incrementAndGet();
        sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 1, ?, ?, ?)",
                id, "test." + id, "test", body);
        sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, ?)",
                id, id, "test." + id, "test");
        return "html.run?_I=demo&_P=" + id;
    }

    /** Stores a page with this body (see page), requests it and returns what it writes; it must answer 200. */
    public String run(String body) throws Exception {
        Object[] answer = get(page(body));
        if (!answer[0].equals(200))
            throw new AssertionError("status " + answer[0] + ": " + answer[1]);
        return (String) answer[1];
    }

    /** Runs SQL with parameters on the test database. */
    public static void sql(String sql, Object... params) throws Exception {
        Connection c = DriverManager.getConnection(DB_URL, "palio", "palio");
        try {
            PreparedStatement s = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++)
                s.setObject(i + 1, params[i]);
            s.execute();
        } finally {
            c.close();
        }
    }

    /** The first column of the first row of a query on the test database, or null. */
    public static Object query(String sql, Object... params) throws Exception {
        Connection c = DriverManager.getConnection(DB_URL, "palio", "palio");
        try {
            PreparedStatement s = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++)
                s.setObject(i + 1, params[i]);
            ResultSet r = s.executeQuery();
            return r.next() ? r.getObject(1) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The default page of the demo instance, once the instance runs: it starts on its own thread, and
     * until it is registered html.run answers 400, then 503 until it runs.
     */
    public Object[] waitForDemo() throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            Object[] page = get("html.run?_I=demo");
            if (page[0].equals(200) || System.currentTimeMillis() > until)
                return page;
            Thread.sleep(200);
        }
    }

    /** The query with the checksum html.run asks for: the hash of the query and the instance's SID. */
    public static String checksummed(String query) {
        return "html.run?" + query + "&_CheckSum=" + (query + "8023123").hashCode();
    }

    /** Drops every table of the test database, so the next start finds an empty database. */
    public static void emptyDatabase() throws Exception {
        Connection c = DriverManager.getConnection(DB_URL, "palio", "palio");
        try {
            Statement s = c.createStatement();
            s.execute("drop schema public cascade");
            s.execute("create schema public");
        } finally {
            c.close();
        }
    }

    public void start() throws Exception {
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/palio");
        context.setWar(webapp.getAbsolutePath());
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
        server.join();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/palio/" + path;
    }

    /** Status code and body of a GET. */
    public Object[] get(String path) throws IOException {
        return read((HttpURLConnection) new URL(url(path)).openConnection());
    }

    /** Status code and body of a POST of a form (name, value, name, value, ...). */
    public Object[] post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    private static Object[] read(HttpURLConnection c) throws IOException {
        c.setInstanceFollowRedirects(false);
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;)
                body.write(buffer, 0, n);
            in.close();
        }
        return new Object[] {status, body.toString("UTF-8")};
    }

    private static void mirror(final Path from, final Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.createLink(to.resolve(from.relativize(file)), file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root))
            return;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
