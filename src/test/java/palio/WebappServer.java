package palio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as the build explodes it (target/jpalio-7.4.0), started in an embedded Jetty at /palio.
 * The tests run on a copy (hard links) whose demo instance uses the database palio_test.
 */
public class WebappServer {

    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/palio_test";

    private final File webapp;
    private Server server;

    public WebappServer() throws IOException {
        File exploded = new File("target/jpalio-7.4.0");
        webapp = new File("target/test-webapp");
        deleteTree(webapp.toPath());
        mirror(exploded.toPath(), webapp.toPath());
        File demo = new File(webapp, "WEB-INF/instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        demo.delete();
        Files.write(demo.toPath(), xml.replace("/palio\"", "/palio_test\"").getBytes(StandardCharsets.UTF_8));
    }

    public File getWebInf() {
        return new File(webapp, "WEB-INF");
    }

    /** Drops every table of palio_test, so the next start finds an empty database. */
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
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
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
