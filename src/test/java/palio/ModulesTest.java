/*
 * Checks which modules each instance starts and how they are described. It compares demo with
 * langstd, a STANDARD instance on the same PostgreSQL database. start makes the tables with a
 * first start, packs the compiled LangProbe test class into a jar in WEB-INF/lib, and writes
 * langstd.xml naming that module with a greeting parameter. It then restarts and polls until
 * langstd stops answering 503. The tests compare html.info listings and page output between the
 * two instances; groovyPage stores a Groovy page under an id and runs it in the instance it is
 * given.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module registry: modules found in WEB-INF/classes and in a jar of WEB-INF/lib, started per
 * instance by type and configuration, listed and described by html.info and for tools; and the
 * classes page code of a STANDARD instance may not reach.
 */
public class ModulesTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        // the first start makes the tables, which the two instances then share
        server = WebappServer.startDemo();
        server.stop();

        // The jar holds the directory entries and the class compiled by the test build, so the
        // module is found in a jar of WEB-INF/lib.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(server.getWebInf(), "lib/langprobe.jar")));
        jar.putNextEntry(new ZipEntry("palio/"));
        jar.putNextEntry(new ZipEntry("palio/modules/"));
        jar.putNextEntry(new ZipEntry("palio/modules/LangProbe.class"));
        jar.write(Files.readAllBytes(new File("target/test-classes/palio/modules/LangProbe.class").toPath()));
        jar.close();
        // langstd uses demo's database URL and credentials, so pages inserted with
        // WebappServer.sql reach both instances.
        server.addInstance("langstd", "<instance type=\"STANDARD\">"
                + "<connector name=\"palio\" class=\"PostgreSQLConnector\" url=\"" + WebappServer.DB_URL + "\">"
                + "<param name=\"user\" value=\"palio\"/><param name=\"password\" value=\"palio\"/><param name=\"UTF-8\" value=\"true\"/>"
                + "</connector><module name=\"LangProbe\"><param name=\"greeting\" value=\"hi\"/></module></instance>");
        server.start();
        server.waitForDemo();
        long until = System.currentTimeMillis() + 60000;
        // Polls every 200 ms while the answer is 503, for at most 60 seconds, and leaves any
        // remaining failure to the tests.
        while (server.get("html.run?_I=langstd")[0].equals(503) && System.currentTimeMillis() < until)
            Thread.sleep(200);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(String path) throws Exception {
        return (String) server.get(path)[1];
    }

    private static String groovyPage(long id, String instance, String tag) throws Exception {
        // The object and its page share the id and the code gm.P plus the id; NO_CHECKSUM lets
        // html.run take _P alone.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, 'test', ?)", id, "gm.P" + id, tag);
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, 'test')", id, id, "gm.P" + id);
        // clearObjects goes to the instance that will run the page, so it reads the freshly stored
        // object.
        server.get("html.info?_Instance=" + instance + "&clearObjects=" + id);
        return get("html.run?_I=" + instance + "&_P=" + id);
    }

    @Test
    public void modulesAreFoundAndStartedByTypeAndConfiguration() throws Exception {
        String demo = get("html.info?_Instance=demo");
        // Each module row of the info table carries the module link, its name and its version.
        assertTrue(demo, demo.contains("_Module=palio\">palio</a>&nbsp;</td><td>v1.0.0"));
        assertTrue(demo, demo.contains("_Module=time\">"));
        // external modules start only where the instance names them
        assertFalse(demo, demo.contains("_Module=mail\""));
        // demo does not name LangProbe, so it is not started there even though its jar is in
        // WEB-INF/lib.
        assertFalse(demo, demo.contains("_Module=langprobe"));
        String langstd = get("html.info?_Instance=langstd");
        assertTrue(langstd, langstd.contains("_Module=langprobe\">langprobe</a>&nbsp;</td><td>v0.1.2"));
        assertTrue(langstd, langstd.contains("_Module=text\">"));

        String page = WebappServer.page("[$langprobe.greeting()]");
        // The same page sent to langstd prints the configured greeting hi; in demo the name
        // langprobe is unknown.
        assertEquals("[hi]", get(page.replace("_I=demo", "_I=langstd")));
        assertTrue(get(page).contains("no module or imported class langprobe"));
    }

    @Test
    public void htmlInfoDescribesAModule() throws Exception {
        // Asks for Text, while the listing links the module as text.
        String text = get("html.info?_Instance=demo&_Module=Text");
        assertTrue(text, text.contains("<td><b>replace</b></td><td>(java.lang.String, java.lang.String, java.lang.String)</td>"));
        String none = get("html.info?_Instance=demo&_Module=nothere");
        // An unknown module name gives the NotFoundModule label followed by that name.
        assertTrue(none, none.contains(Messages.getLabel("Error.NotFoundModule") + "nothere"));
    }

    @Test
    public void moduleInfoDescribesFunctionsForTools() throws Exception {
        // The expected line is the module name and version, the public name of _return, whether
        // toLong is predictable, and the sorted meanings of the first parameter of every object
        // function. It also holds replace's parameter names and whether a serializable description
        // exists. getModuleInfo finds the module though it is asked for as Palio.
        assertEquals("palio 1.0.0 return true [OBJECT_CODE, OBJECT_ID] [text, from, to] true", groovyPage(93001, "demo",
                "def modules = palio.Groovy.instance().getModuleManager()\n"
                + "def info = modules.getModuleInfo('Palio')\n"
                + "def fn = { m, name, n -> m.getFunctions().find { it.getInternalName() == name && it.getParameterCount() == n } }\n"
                + "print info.getName() + ' ' + info.getVersion() + ' ' + fn(info, '_return', 1).getPublicName() + ' '"
                + " + fn(info, 'toLong', 1).isPredictable() + ' ' + info.getFunctions().findAll { it.getInternalName() == 'object' }.collect { it.getParamMeaning(0).toString() }.sort() + ' '"
                + " + fn(modules.getModuleInfo('text'), 'replace', 3).getParametersNames() + ' ' + (modules.getSerializableModuleInfo('Text') != null)"));
    }

    @Test
    public void standardInstanceMayNotReachServerClasses() throws Exception {
        String page = WebappServer.page("[$palio.PalioServer.getContextPath()]");
        assertEquals("[/palio/]", get(page));
        // The same reference in langstd fails to compile and is reported as a wrong class name.
        assertTrue(get(page.replace("_I=demo", "_I=langstd")).contains(Messages.getLabel("Compiler.WrongClassName") + "palio.PalioServer"));
        assertEquals("/palio/", groovyPage(93002, "demo", "print palio.PalioServer.getContextPath()"));
        // In langstd, Groovy cannot resolve the palio package either, so palio is taken as a
        // missing property.
        assertTrue(groovyPage(93003, "langstd", "print palio.PalioServer.getContextPath()").contains("No such property: palio"));
    }
}
