/*
 * Tests the global module on a server of its own. The server starts from an emptied database, and
 * its demo instance configuration is rewritten before startup to add a global module block. That
 * block sets site.mode through the module's parameters and turns on useDefaultValue. The tests
 * read and write P_GLOBAL_PARAMS both through module calls and through direct SQL. This shows when
 * values come from the module's cache, the table or the module settings, and that installing a
 * patch with globals evicts the cached values.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The global module: parameters in P_GLOBAL_PARAMS, its cache and the settings of the module.
 */
public class GlobalTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The database is emptied before the server is built, so P_GLOBAL_PARAMS starts with no
        // rows.
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // The configuration file is replaced before start, so the instance reads the added block
        // when it starts up.
        demo.delete();
        // The module block is inserted just before the closing instance tag, inside the instance
        // element.
        Files.write(demo.toPath(), xml.replace("</instance>", "<module name=\"global\">"
                + "<param name=\"parameters\" value=\"site.mode=from-config\"/><param name=\"useDefaultValue\" value=\"true\"/>"
                + "</module></instance>").getBytes(StandardCharsets.UTF_8));
        server.start();
        // Tests begin only once the demo instance is up.
        server.waitForDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String run(String body) throws Exception {
        return server.run(body).trim();
    }

    @Test
    public void parametersAreAddedReadChangedRenamedAndRemoved() throws Exception {
        // addParam takes name, value, default value and description.
        run("$global.addParam(\"shop.size\", \"12\", \"10\", \"items a page\")");
        // getBoolean of "12" is false.
        assertEquals("12|12|false|10|items a page", run("$global.get(\"shop.size\")|$global.getLong(\"shop.size\")"
                + "|$global.getBoolean(\"shop.size\")|$global.getParamDefaultValue(\"shop.size\")|$global.getParamDescription(\"shop.size\")"));

        run("$global.set(\"shop.size\", \"20\")$global.setParamDescription(\"shop.size\", \"per page\")");
        // The two-argument get with "palio" first returns the same value here.
        assertEquals("20|20|per page", run("$global.get(\"shop.size\")|$global.get(\"palio\", \"shop.size\")|$global.getParamDescription(\"shop.size\")"));

        // an existing name is updated
        run("$global.addParam(\"shop.size\", \"30\", \"10\", \"again\")");
        // addParam on an existing name updates the row's value rather than adding a second row.
        assertEquals("30", WebappServer.query("select VALUE from P_GLOBAL_PARAMS where NAME = 'shop.size'"));

        // setParamName outputs true. The value moves to the new name, and the old name then reads
        // empty.
        assertEquals("true|30|", run("$global.setParamName(\"shop.size\", \"shop.rows\")|$global.get(\"shop.rows\")|$global.get(\"shop.size\")"));
        run("$global.removeParam(\"shop.rows\")");
        // After removal no row is left.
        assertEquals(0L, ((Number) WebappServer.query("select count(*) from P_GLOBAL_PARAMS")).longValue());
    }

    @Test
    public void defaultsAndTheModuleSettings() throws Exception {
        // shop.color has an empty value and the default "blue". site.mode is also stored in the
        // table, as from-db.
        run("$global.addParam(\"shop.color\", \"\", \"blue\", null)$global.addParam(\"site.mode\", \"from-db\")");
        // With useDefaultValue on, the empty value falls back to the default, while get with false
        // returns the stored empty value. The one-argument get of site.mode returns the module
        // setting, and the "palio" form returns the table's value.
        assertEquals("blue||from-config|from-db", run("$global.get(\"shop.color\")|$global.get(\"shop.color\", false)"
                + "|$global.get(\"site.mode\")|$global.get(\"palio\", \"site.mode\")"));
    }

    @Test
    public void anImportOfParametersEvictsTheCachedOnes() throws Exception {
        // User 50 with login des is passed to installPatch below.
        WebappServer.sql("insert into DS_USERS (ID, CREATE_DATE, LOGIN) values (50, now(), 'des')");
        assertEquals("old", run("$global.addParam(\"feed.url\", \"old\")$global.get(\"feed.url\")"));
        WebappServer.sql("update P_GLOBAL_PARAMS set VALUE = 'changed' where NAME = 'feed.url'");
        // The row changed behind the module's back, yet get still returns the cached value.
        assertEquals("old", run("$global.get(\"feed.url\")"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The entry sits under the P_GLOBAL_PARAMS folder and holds one parameter as NAME, VALUE
        // and DEFAULT_VALUE properties.
        zip.putNextEntry(new ZipEntry("P_GLOBAL_PARAMS/feed.properties"));
        zip.write("NAME=feed.url\nVALUE=imported\nDEFAULT_VALUE=old\n".getBytes(StandardCharsets.UTF_8));
        zip.close();
        // The zip is stored as a media row with code patch.zip, which media.get reads back in the
        // script.
        WebappServer.sql("insert into P_MEDIA (ID, P_TREE_TYPE_ID, DOC_SIZE, CODE, NAME, CONTENT) values (70, 1, ?, 'patch.zip', 'patch', ?)",
                bytes.size(), bytes.toByteArray());
        // The patch is installed with the globals part and the UPDATE_ALL_INSERT mode.
        run("$admin.installPatch(50, \"des\", media.get(\"patch.zip\"), [\"globals\", \"UPDATE_ALL_INSERT\"])");
        // After the import, get returns the imported value, so the cached entry was dropped.
        assertEquals("imported", run("$global.get(\"feed.url\")"));
    }
}
