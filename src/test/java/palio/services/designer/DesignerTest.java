/*
 * Starts one server with a demo instance, a mirror instance and two designer listeners, then
 * drives the designer service from outside as a logged-in client and from inside through Groovy
 * pages. start() rewrites the instance and config XML before the server starts, then seeds three
 * DS_USERS rows. Every test shares that server, the port fields and the ids counter. client()
 * opens the connection each designer call uses, groovyPage() plants scripts that run inside demo,
 * archive() builds the portal ZIPs that the versioner and patch tests import, and body() reads a
 * page's trimmed text.
 */
package palio.services.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/**
 * The designer service of config.xml (&lt;designer port&gt;), reached the way the designer reaches it:
 * a client that logs in as a DS_USERS user of the demo instance and calls its services.
 */
public class DesignerTest {

    /**
     * Shared by all tests and set once in start().
     */
    private static WebappServer server;
    /**
     * The config-level designer port that client() connects to.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        port = freePort();
        // A second port, for the designer listener inside demo.xml. The mirror's versioner source
        // points at it, so the mirror reads demo through this instance-level listener while
        // client() uses the config-level one.
        int instancePort = freePort();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String demoXml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        demo.delete();
        // Adds the designer element as the last child of demo's instance element by replacing its
        // closing tag.
        server.addInstance("demo", demoXml.replace("</instance>", "<designer name=\"designer\" port=\"" + instancePort + "\"/></instance>"));
        // The mirror is a MASTER instance on its own in-memory HSQLDB. Its versioner logs in to
        // demo as des/secret and synchronizes the main branch, and its logging writes to its own
        // palio connector, which the versioner test reads back.
        server.addInstance("mirror", "<instance type=\"MASTER\">"
                + "<connector name=\"palio\" class=\"HSQLDBConnector\" url=\"jdbc:hsqldb:mem:mirror\"><param name=\"user\" value=\"sa\"/>"
                + "<param name=\"password\" value=\"\"/></connector>"
                + "<versioner><source url=\"des@127.0.0.1:" + instancePort + "/demo\" password=\"secret\"/>"
                + "<synchronization treeBranch=\"main\"><schedule startDate=\"01-01-2020 0:00\" interval=\"1\"/>"
                + "<logging logConnectorName=\"palio\"/></synchronization>"
                + "</versioner></instance>");
        File config = new File(server.getWebInf(), "config.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        config.delete();
        // The global designer listener must be in config.xml before server.start() so it starts
        // with the server.
        Files.write(config.toPath(), xml.replace("</config>", "<designer port=\"" + port + "\"/></config>").getBytes(StandardCharsets.UTF_8));
        server.start();
        server.waitForDemo();
        // Three logins cover the login rules: des is an unlocked designer with id 901, the USER_ID
        // the history checks look for; plain has only the viewer role; gone is a designer locked
        // with 'Y'.
        user(901, "des", "secret", null, "designer");
        user(902, "plain", "secret", null, "viewer");
        user(903, "gone", "secret", "Y", "designer");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Only a DS_USERS user with the right password, the designer role and no lock gets in. */
    @Test
    public void designerLogsInWithAnUnlockedDesignerUser() throws Exception {
        // html.info lists demo's listeners, so this line shows that the instance-level designer
        // element was read.
        String info = (String) server.get("html.info?_Instance=demo")[1];
        assertTrue(info, info.contains("designer (palio.listeners.DesignerService) port "));
        // A palio.compiler call with type 1, name x and source ok serves as a minimal authorized
        // call. An empty String[] means the login was accepted and the source compiled without
        // errors.
        assertEquals(0, ((String[]) client("des", "secret").call("palio.compiler", new Object[] {1L, "x", "ok"})).length);
        // Each pair breaks one rule: wrong password, unknown login, no designer role, locked user.
        // Each must end in an OmeaException and not in an answer.
        for (String[] refused : new String[][] {{"des", "wrong"}, {"nobody", "secret"}, {"plain", "secret"}, {"gone", "secret"}}) {
            try {
                client(refused[0], refused[1]).call("palio.compiler", new Object[] {1L, "x", "ok"});
                fail(refused[0]);
            } catch (OmeaException expected) {
                // refused
            }
        }
    }

    /** The compiler agent answers a compile error in the page language, and lists those of Groovy. */
    @Test
    public void compilerAgentReportsCompileErrors() throws Exception {
        DefaultClient client = client("des", "secret");
        // A page-language compile error comes back as a returned Exception, not a thrown one. The
        // unclosed $time.now( call sits on the second line of the source, and the expected message
        // text refers to that line.
        Object error = client.call("palio.compiler", new Object[] {1L, "x", "<p>\n$time.now(</p>"});
        assertTrue(String.valueOf(error), error instanceof Exception && ((Exception) error).getMessage().contains("linii 2"));
        // Type 101 is the same TYPE_ID that groovyPage gives its scripts. Groovy problems come
        // back as a String[], so the unclosed closure gives exactly one entry and the valid script
        // gives none.
        String[] errors = (String[]) client.call("palio.compiler", new Object[] {101L, "bad.Groovy", "def x = {"});
        assertEquals(1, errors.length);
        assertEquals(0, ((String[]) client.call("palio.compiler", new Object[] {101L, "good.Groovy", "def x = 1"})).length);
    }

    /**
     * A designer transaction writes the object's code, logs it in DS_HISTORY for the designer user
     * and clears the instance's cache, so the page shows the new code at once.
     */
    @Test
    public void designerTransactionChangesCodeLogsHistoryAndClearsTheCache() throws Exception {
        String page = WebappServer.page("before");
        // page() returns an address ending in =<id>, and the number after the last '=' is the
        // page's object id.
        long id = Long.parseLong(page.substring(page.lastIndexOf('=') + 1));
        assertEquals("before", body(page));

        // Opens the designer-sql object service over a des login, so every change below is made as
        // user 901.
        OmeaServiceClient context = new OmeaServiceClient(client("des", "secret"), "palio.designer-sql", PalioMetaData.getInstance());
        IsolatedContext transaction = context.createTransaction();
        // objectTags() addresses the object's code attribute ('content', stored as P_OBJECTS.TAG),
        // while the versioning calls below use the objects() id of the same row.
        OmeaObjectId tag = PalioMetaData.objectTags().getObjectId(Long.valueOf(id));
        OmeaObject object = transaction.get(tag);
        assertEquals("before", object.getAttribute("content"));
        object.setAttribute("content", "after");
        transaction.updateObjects(Collections.singleton(tag));
        transaction.commitAndClose();

        assertEquals("after", WebappServer.query("select TAG from P_OBJECTS where ID = ?", id));
        // The page shows after without any cache clearing by the test itself, which shows that the
        // commit cleared demo's cache.
        assertEquals("after", body(page));
        assertEquals("U", WebappServer.query("select OPERATION_TYPE from DS_HISTORY where OBJECT_POOL = 'objects' and USER_ID = 901"));

        // the versioning agent shows that history and the archived code
        OmeaObjectId objectId = PalioMetaData.objects().getObjectId(Long.valueOf(id));
        // GET_HISTORY answers a collection of Object[] rows. Index 2 holds the user's login, and
        // index 5 holds the number that GET_ARCHIVE takes to fetch that state.
        Collection<?> history = (Collection<?>) client("des", "secret").call("palio.versioning", new Object[] {"GET_HISTORY", objectId});
        assertEquals(1, history.size());
        Object[] entry = (Object[]) history.iterator().next();
        assertEquals("des", entry[2]);
        Object[] archive = (Object[]) client("des", "secret").call("palio.versioning", new Object[] {"GET_ARCHIVE", objectId, ((Number) entry[5]).longValue()});
        // Index 6 of the archive row is the archived code.
        assertEquals("after", archive[6]);
        // CREATE_REVISION files the given set of objects under the description first and answers
        // only a confirmation.
        assertEquals(CallParts.CONFIRMATION, client("des", "secret").call("palio.versioning",
                new Object[] {"CREATE_REVISION", "first", Collections.singleton(objectId)}));
        assertEquals("first", WebappServer.query("select DESCRIPTION from DS_REVISIONS where USER_ID = 901"));
        // the object's newest history entry belongs to the revision
        entry = (Object[]) ((Collection<?>) client("des", "secret").call("palio.versioning", new Object[] {"GET_HISTORY", objectId})).iterator().next();
        // After CREATE_REVISION, index 4 of the newest row carries the revision's description.
        assertEquals("first", entry[4]);
    }

    /**
     * The versioner synchronization of the mirror instance imports the newest release of the demo
     * instance's branch (DS_VERSION_FILES of the branch and its sub-branches), read through demo's
     * designer service.
     */
    @Test
    public void versionerSynchronizationImportsTheNewestReleaseOfTheBranch() throws Exception {
        // Branch tree: main (1) with child release-2 (2), plus an unrelated branch other (3).
        WebappServer.sql("insert into DS_VERSIONS (ID, CREATE_DATE, NAME) values (1, now(), 'main')");
        WebappServer.sql("insert into DS_VERSIONS (ID, PARENT_ID, CREATE_DATE, NAME) values (2, 1, now(), 'release-2')");
        WebappServer.sql("insert into DS_VERSIONS (ID, CREATE_DATE, NAME) values (3, now(), 'other')");
        // Each row holds a one-page archive for page 7100. The mirror follows main, so it sees
        // rows 1 and 2 (main and its sub-branch) and takes the newer one, row 2 at one hour ago
        // with text new. Row 3 is the newest of all but sits on other, so it must be skipped.
        WebappServer.sql("insert into DS_VERSION_FILES (ID, VERSION_ID, CREATE_DATE, CONTENT) values (1, 1, now() - interval '2 hours', ?)", archive(7100, "old"));
        WebappServer.sql("insert into DS_VERSION_FILES (ID, VERSION_ID, CREATE_DATE, CONTENT) values (2, 2, now() - interval '1 hour', ?)", archive(7100, "new"));
        WebappServer.sql("insert into DS_VERSION_FILES (ID, VERSION_ID, CREATE_DATE, CONTENT) values (3, 3, now(), ?)", archive(7100, "other"));
        // the schedule's next start is moved to now
        String log = body(groovyPage("def mirror = palio.PalioServer.getInstance('mirror')\n"
                + "mirror.@nextSyncTaskStartDate.setTime(0)\n"
                + "mirror.synchronize()\n"
                + "def row = mirror.getConnector('palio').readLine('select STATUS, LOG from P_SYNCHRONIZATION_LOGS')\n"
                + "print row[0] + ' ' + row[1]"));
        // Page 7100 of the mirror shows the text of the imported release.
        assertEquals("new", body("html.run?_I=mirror&_P=7100"));
        // the run wrote its log row
        assertTrue(log, log.startsWith("S ") && log.contains("Synchronization completed succcesfully"));
    }

    /**
     * Admin.installPatch imports a portal archive into the instance with the given merge options,
     * logs it in DS_HISTORY for the designer user and clears the cache of what it changed.
     */
    @Test
    public void installPatchImportsAnArchiveWithItsMergeOptions() throws Exception {
        // kept is an existing demo page whose id the patch reuses, so the patch can overwrite it.
        String kept = WebappServer.page("kept");
        long id = Long.parseLong(kept.substring(kept.lastIndexOf('=') + 1));
        assertEquals("kept", body(kept));
        // The script calls installPatch as 901/des with the Base64 patch and the comma-split
        // options, both posted as form fields. An empty options string tokenizes to no options at
        // all.
        String install = groovyPage("palio.Instance.getCurrent().getInstance().getModule('admin').installPatch(901L, 'des',"
                + " params.patch[0].decodeBase64(), params.options[0].tokenize(',') as Object[])\n"
                // the worker thread does not go on working for the patch's user
                + "print 'installed ' + torn.omea.net.ServerUtils.getUser()");
        // The patch sets the existing page id to patched and adds page 7201 with added.
        String patch = Base64.getEncoder().encodeToString(archive(id, "patched", 7201, "added"));

        // With objects,INSERT only new objects are imported: 7201 appears while kept keeps its
        // text. The printed null shows the request thread has no user left set after installPatch.
        assertEquals("installed null", ((String) server.post(install, "patch", patch, "options", "objects,INSERT")[1]).trim());
        assertEquals("kept", body(kept));
        assertEquals("added", body("html.run?_I=demo&_P=7201"));

        // With no options, the same patch also overwrites existing objects, so kept now reads
        // patched and DS_HISTORY gets an update row for des.
        assertEquals("installed null", ((String) server.post(install, "patch", patch, "options", "")[1]).trim());
        assertEquals("patched", body(kept));
        assertEquals("U", WebappServer.query("select OPERATION_TYPE from DS_HISTORY where OBJECT_POOL = 'objects' and OBJECT_ID like ? and USER_ID = 901",
                "%" + id + "%"));
    }

    /**
     * An administration process runs on a thread of its own for its caller, one at a time per
     * instance, and hands its result (or its failure) to dispatchResults.
     */
    @Test
    public void instanceAdministratorRunsOneProcessAtATime() throws Exception {
        // The script runs inside demo so it can reach InstanceAdministrator directly. Each process
        // is a Groovy map coerced to AdministrationProcess. Its dispatchResults puts 'caller
        // result' into results, or 'caller failed: cause' when it gets a Throwable. The first
        // process blocks on the go latch and returns the user its worker thread runs as. While it
        // blocks, a second start for the same instance must throw PalioException. The short sleep
        // gives the first process time to end before the failing third one starts.
        String run = groovyPage("import palio.services.*\n"
                + "def admin = InstanceAdministrator.getAdministrator(palio.Instance.getCurrent().getInstance())\n"
                + "def caller = new palio.services.users.DesignerUser(901L, 'des', 'demo', 'des', ['designer'] as String[])\n"
                + "def results = new java.util.concurrent.LinkedBlockingQueue()\n"
                + "def go = new java.util.concurrent.CountDownLatch(1)\n"
                + "def process = { work -> [getProcessName: { 'test process' }, performProcess: work,"
                + " dispatchResults: { user, result -> results.put(user.toString() + ' ' + (result instanceof Throwable ? 'failed: ' + result.cause.message : result)) }] as AdministrationProcess }\n"
                + "admin.startProcess(admin.createProcess(process { go.await(); torn.omea.net.ServerUtils.getUser().toString() }), caller)\n"
                + "try { admin.startProcess(admin.createProcess(process { 'second' }), caller); print 'second started|' }"
                + " catch (palio.PalioException e) { print 'refused|' }\n"
                + "go.countDown()\n"
                + "print results.poll(10, java.util.concurrent.TimeUnit.SECONDS) + '|'\n"
                + "Thread.sleep(100)\n"
                + "admin.startProcess(admin.createProcess(process { throw new IllegalStateException('broken') }), caller)\n"
                + "print results.poll(10, java.util.concurrent.TimeUnit.SECONDS)");
        // The script prints three answers separated by '|': refused, the first result, and the
        // third's failure.
        String[] answers = body(run).split("\\|");
        assertEquals("refused", answers[0]);
        // Both halves are des@demo: the caller passed to dispatchResults, and the user seen inside
        // performProcess. This shows that the worker thread runs for its caller.
        assertEquals("des@demo des@demo", answers[1]);
        // The failure arrives wrapped, and its cause carries the IllegalStateException message.
        assertEquals("des@demo failed: broken", answers[2]);
    }

    /** A portal archive of pages (id, text of its body object, ...). */
    private static byte[] archive(Object... pages) throws Exception {
        // pages is read as (id, text) pairs, and an odd length throws
        // ArrayIndexOutOfBoundsException at the missing text. For archive(7100, "new") the ZIP
        // holds three entries: P_OBJECTS/7100.properties; P_OBJECTS/7100.content with new; and
        // P_PAGES/7100.properties, whose body object is 7100 itself.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < pages.length; i += 2) {
            Object id = pages[i];
            entry(zip, "P_OBJECTS/" + id + ".properties", "ID=" + id + "\nP_TREE_TYPE_ID=1\nTYPE_ID=1\nCODE=o" + id + "\nNAME=n\n");
            entry(zip, "P_OBJECTS/" + id + ".content", (String) pages[i + 1]);
            entry(zip, "P_PAGES/" + id + ".properties", "ID=" + id + "\nP_TREE_TYPE_ID=1\nP_OBJECT_ID_BODY=" + id + "\nNO_CHECKSUM=Y\nCODE=p" + id + "\nNAME=n\n");
        }
        // Closing the stream writes the ZIP's central directory, so toByteArray must come after
        // it.
        zip.close();
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is written as UTF-8 text and closed before the next one is opened.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Id counter shared by all tests: the first groovyPage gets 9501 and each later one gets the
     * next number.
     */
    private static long ids = 9500;

    /** Stores a page of the demo instance whose body is a Groovy script; returns its html.run address. */
    private static String groovyPage(String body) throws Exception {
        long id = ++ids;
        // The script is stored as a TYPE_ID 101 object whose TAG holds the code, and a page with
        // the same id uses it as its body. The codes g.p<id> stay distinct because the ids do.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, ?, ?)", id, "g.p" + id, "g", body);
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, ?)",
                id, id, "g.p" + id, "g");
        // clearObjects drops the id from demo's cache, so the first request reads the rows just
        // inserted.
        server.get("html.info?_Instance=demo&clearObjects=" + id);
        return "html.run?_I=demo&_P=" + id;
    }

    private static DefaultClient client(final String login, final String password) {
        // Connects to the config-level designer port. The authorization step sends instance demo,
        // the login and the password, and a bad login shows up as an OmeaException on the call.
        return new DefaultClient("127.0.0.1", port, 1, new GenericClient.Delegate() {
            public void subscriptionStarted() {
            }

            public void subscriptionFailed(OmeaException ex) {
            }

            public void authorization(Call call) throws OmeaException {
                call.say(new Object[] {"demo", login, password});
            }
        }, new DefaultTimeouts(5000, 30000));
    }

    private static void user(long id, String login, String password, String locked, String role) throws Exception {
        // The password is stored as its raw MD5 digest bytes, and a null locked leaves the user
        // unlocked. The role goes into DS_ROLES.SYSTEM_ID under the user's own id.
        WebappServer.sql("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD, LOCKED) values (?, now(), ?, ?, ?)",
                id, login, MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), locked);
        WebappServer.sql("insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (?, ?, ?)", id, id, role);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed so that the server can
        // bind the number.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static String body(String path) throws Exception {
        // get returns status and body; only the body is kept, trimmed of the whitespace around
        // printed output.
        return ((String) server.get(path)[1]).trim();
    }
}
