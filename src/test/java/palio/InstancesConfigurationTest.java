/*
 * Starts the demo instance once to create its tables, stops it, and then prepares everything that
 * is read at the next start. That means a preloaded object and medium, an admin archive in
 * WEB-INF/lib, config.xml edited for logs and a server admin login, two loggers and preload in
 * demo.xml, and two more instances on in-memory HSQLDB. After the restart, start waits until
 * html.info shows demo, _Admin and skipping ready, and keeps demo's first report in started. The
 * tests then read pages, log files and database names. groovy and names run Groovy code as pages
 * of demo so that other instances' databases can be inspected.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.config.ContextListenerTest;

/**
 * Features of config.xml and of the instance files read at the start: the _Admin instance of
 * WEB-INF/lib/jPalio-admin*.zip, the server admin, PretendUpdate, &lt;autoupdate&gt;, the logs and
 * loggers, &lt;preload&gt;.
 */
public class InstancesConfigurationTest {

    private static WebappServer server;
    /**
     * Absolute logger directories, written into demo.xml and read back by the logging test.
     */
    private static File audit, quiet;
    /** html.info of the demo instance once it started, before the tests run pages */
    private static String started;

    @BeforeClass
    public static void start() throws Exception {
        // the first start makes the tables; an object and a medium are then there before the next one
        server = WebappServer.startDemo();
        // Stopped before the changes below, since config.xml, instance files and the archive are
        // only read at start.
        server.stop();
        // Inserted while the server is down, so they can only be in the caches before any page
        // runs if preload put them there.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (70, 1, 1, 'preloaded', 'x', 'x')");
        WebappServer.sql("insert into P_MEDIA (ID, P_TREE_TYPE_ID, DOC_SIZE, CODE, NAME, CONTENT) values (70, 1, 1, 'preloaded', 'x', ?)", new byte[] {1});

        // The archive name fits the jPalio-admin*.zip pattern the _Admin instance reads; each
        // entry is a table folder holding a .properties row and, for objects, a .content body.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.getWebInf(), "lib/jPalio-admin-7.4.0.zip")));
        entry(zip, "P_OBJECTS/10.properties", "ID=10\nP_TREE_TYPE_ID=1\nTYPE_ID=1\nCODE=admin.main\nNAME=Main\n");
        entry(zip, "P_OBJECTS/10.content", "<h1>server admin</h1>");
        entry(zip, "P_PAGES/16.properties", "ID=16\nP_TREE_TYPE_ID=1\nP_OBJECT_ID_BODY=10\nCODE=admin.main\nNAME=Main\n");
        // Object 11 tries a wrong password, an unknown login and the right pair, then asks whether
        // a server login holds.
        entry(zip, "P_OBJECTS/11.content", "$import(palio.admin.CrossInstanceSession)$CrossInstanceSession.logToServer(\"root\", \"wrong\")"
                + " $CrossInstanceSession.logToServer(\"nobody\", \"s3cret\") $CrossInstanceSession.logToServer(\"root\", \"s3cret\")"
                + " $CrossInstanceSession.isUserLoggedToServer()");
        entry(zip, "P_OBJECTS/11.properties", "ID=11\nP_TREE_TYPE_ID=1\nTYPE_ID=1\nCODE=admin.login\nNAME=Login\n");
        entry(zip, "P_PAGES/17.properties", "ID=17\nP_TREE_TYPE_ID=1\nP_OBJECT_ID_BODY=11\nNO_CHECKSUM=Y\nCODE=admin.login\nNAME=Login\n");
        zip.close();

        // config.xml holds the Base64 SHA-256 digest of the password, not the password itself, so
        // s3cret must be hashed the same way on login to match.
        String digest = Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest("s3cret".getBytes(StandardCharsets.UTF_8)));
        // The logs element moves to applogs at DEBUG with a LOGS prefix, and the admin element
        // adds the root login.
        ContextListenerTest.edit(server, "config.xml", "<logs dir=\"logs\" level=\"INFO\"/>", "<logs dir=\"applogs\" level=\"DEBUG\" pattern=\"LOGS %p %m%n\"/>"
                + "<admin login=\"root\" password=\"" + digest + "\" algorithm=\"SHA-256\"/>");
        audit = new File(server.getWebInf(), "audit").getAbsoluteFile();
        quiet = new File(server.getWebInf(), "quiet").getAbsoluteFile();
        // audit logs at ERROR with an AUDIT prefix and quiet only at FATAL, so one error is
        // written to the first file and not to the second; preload all loads every object and
        // medium at start.
        ContextListenerTest.edit(server, "instances/demo.xml", "</instance>", "<logger name=\"audit\" dir=\"" + audit + "\" level=\"ERROR\" pattern=\"AUDIT %p %m%n\"/>"
                + "<logger name=\"quiet\" dir=\"" + quiet + "\" level=\"FATAL\"/><preload all=\"true\"/></instance>");
        // pretend sets PretendUpdate on its connector; skipping skips one table and one sequence
        // in autoupdate and keeps P_ROLES.
        server.addInstance("pretend", hsqldb("pretend", "<param name=\"PretendUpdate\" value=\"true\"/>", ""));
        server.addInstance("skipping", hsqldb("skipping", "", "<autoupdate><table name=\"p_session_activity\" action=\"skip\"/>"
                + "<sequence name=\"P_MEDIA_S\" action=\"skip\"/><table name=\"P_ROLES\" action=\"keep\"/></autoupdate>"));
        server.start();
        server.waitForDemo();
        // Waits for a Media count of 1, so started holds demo's report once the preloaded medium
        // is counted.
        started = until("html.info?_Instance=demo", "Media: 1 ");
        // _Admin and skipping start on threads of their own, so their pages are not requested
        // before their info shows (show).
        for (String instance : new String[] {"_Admin", "skipping"})
            until("html.info?_Instance=" + instance, "(show)");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * An instance of type MASTER whose palio connector is an in-memory HSQLDB database named after
     * the instance; param goes inside the connector and more after it.
     */
    private static String hsqldb(String name, String param, String more) {
        return "<instance type=\"MASTER\"><connector name=\"palio\" class=\"HSQLDBConnector\" url=\"jdbc:hsqldb:mem:" + name + "\">"
                + "<param name=\"user\" value=\"sa\"/><param name=\"password\" value=\"\"/>" + param + "</connector>" + more + "</instance>";
    }

    /** The body of a GET once it holds the text (instances start on threads of their own). */
    private static String until(String path, String text) throws Exception {
        // After 60 seconds the last body is returned as it is, so a timeout shows up as a failed
        // assertion on that body.
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            String body = (String) server.get(path)[1];
            if (body.contains(text) || System.currentTimeMillis() > until)
                return body;
            Thread.sleep(200);
        }
    }

    private static String log(File file) throws Exception {
        // A missing file reads as an empty string, which is what the quiet logger check expects.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs Groovy code as a page of the demo instance. */
    private static String groovy(long id, String code) throws Exception {
        // The object, of type 101, and its page share the id and the code g plus the id;
        // NO_CHECKSUM lets html.run take _P alone.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, 'test', ?)", id, "g" + id, code);
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, 'test')", id, id, "g" + id);
        // clearObjects drops this id from demo's cache, so the freshly inserted body is the one
        // that runs.
        server.get("html.info?_Instance=demo&clearObjects=" + id);
        return (String) server.get("html.run?_I=demo&_P=" + id)[1];
    }

    /** The tables (or, with a query of its own, other names) of an instance's palio database. */
    private static String names(long id, String instance, String query) throws Exception {
        // Collects the first column of each row and sorts it, so the printed list compares stably;
        // a query with no rows prints [].
        return groovy(id, "print palio.PalioServer.getInstance('" + instance + "').getPalioConnector().read(\"" + query + "\").collect { it[0] }.sort()");
    }

    @Test
    public void adminInstanceRunsThePagesOfItsArchiveWithoutTheAdminModuleAndServices() throws Exception {
        assertEquals("<h1>server admin</h1>", server.get("html.run?_I=_Admin")[1]);
        String info = (String) server.get("html.info?_Instance=_Admin")[1];
        // The archive brings pages but not the admin module classes, so publishing the history
        // service fails with ClassNotFoundException and serveradmin is reported as unknown.
        assertTrue(info, info.contains("Error while publishing service: admin.webservices.history.HistoryServiceImpl<br/>&nbsp;&nbsp;java.lang.ClassNotFoundException"));
        assertTrue(info, info.contains("HSQLDBConnector"));
        assertTrue(log(new File(server.getWebInf(), "applogs/_Admin/jpalio.error.log")).contains("Unknown module: serveradmin"));
    }

    @Test
    public void serverAdminOfConfigXmlLogsInWithTheDigestOfItsPassword() throws Exception {
        // Only root with the password whose digest is in config.xml gets in, and the login then
        // holds.
        assertEquals("false false true true", server.get("html.run?_I=_Admin&_P=17")[1]);
    }

    @Test
    public void pretendUpdateLogsTheScriptAndCreatesNothing() throws Exception {
        // pretend's PUBLIC schema stays empty, while update.log still records the create
        // statements.
        assertEquals("[]", names(80, "pretend", "select table_name from information_schema.tables where table_schema = 'PUBLIC'"));
        String update = log(new File(server.getWebInf(), "applogs/pretend/update.log"));
        assertTrue(update.contains("create table P_PAGES ("));
        assertTrue(update.contains("No execute. Pretend option enabled."));
    }

    @Test
    public void autoupdateSkipsTheTablesAndSequencesItNames() throws Exception {
        String tables = names(81, "skipping", "select table_name from information_schema.tables where table_schema = 'PUBLIC'");
        // The skip rule names p_session_activity in lower case, yet that table must be missing,
        // while P_ROLES and P_PAGES exist.
        assertTrue(tables, tables.contains("P_PAGES") && tables.contains("P_ROLES"));
        assertFalse(tables, tables.contains("P_SESSION_ACTIVITY"));
        // P_SEQUENCES lists the sequences by NAME: P_MEDIA_S must be absent while P_PAGES_S is
        // there.
        String sequences = names(82, "skipping", "select NAME from P_SEQUENCES");
        assertTrue(sequences, sequences.contains("P_PAGES_S"));
        assertFalse(sequences, sequences.contains("P_MEDIA_S"));
    }

    @Test
    public void logsGoWhereConfigXmlAndTheInstanceLoggersSay() throws Exception {
        // <logs dir pattern level>: a dir relative to WEB-INF, for the server's and each instance's logs
        assertTrue(log(new File(server.getWebInf(), "applogs/jpalio.log")).contains("LOGS INFO Starting jPALIO server version"));
        // The DEBUG level lets the setup line of the audit logger into the server log.
        assertTrue(log(new File(server.getWebInf(), "applogs/jpalio.log")).contains("LOGS DEBUG logger: audit"));
        assertTrue(log(new File(server.getWebInf(), "applogs/demo/jpalio.log")).contains("LOGS INFO Instance is running"));

        // <logger name dir level pattern>: a file named after the instance in its dir, at its level
        server.get(WebappServer.page("$try({$toLong(\"x\")}, {$error.logStackTrace(\"audit\") $error.logStackTrace(\"quiet\")})"));
        assertTrue(log(new File(audit, "demo")).contains("AUDIT ERROR Page: "));
        assertEquals("", log(new File(quiet, "demo")));

        // a session's entries also go to its own file; the memory log
        String session = WebappServer.page("$session.createSessionNoUser()$sql.readLine(\"palio\", \"select 1 from NO_SUCH_TABLE\", [])");
        server.get(session);
        File[] sessions = new File(server.getWebInf(), "applogs/demo/sessions").listFiles();
        assertEquals(1, sessions.length);
        assertTrue(log(sessions[0]).contains(" | Page: ") && log(sessions[0]).contains("no_such_table"));
        // memoryLogGC writes a memory line to demo's log.
        server.get(WebappServer.page("$palio.Logger.memoryLogGC()"));
        assertTrue(log(new File(server.getWebInf(), "applogs/demo/jpalio.log")).contains(" -> GC -> memory info MB (free/total/max): "));
    }

    @Test
    public void preloadPutsAllObjectsAndMediaIntoTheCaches() throws Exception {
        // started was taken before any test page ran, so these cache counts come from preload
        // alone.
        assertTrue(started, started.contains("Objects: 2 clear") && started.contains("Media: 1 clear"));
    }
}
