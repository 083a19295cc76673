/*
 * Exercises the designer module by running scripts on a demo instance that is started once for the
 * whole class. Results are checked through the text the scripts output and through direct queries
 * on P_TREE_TYPES and P_OBJECTS. Most scripts chain several module calls joined by "|", so one run
 * returns several values that are compared at once. The object tests run code before and after
 * notifyDesigner is called in the same request as an update, and only the run after the notice
 * picks up the change.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The designer module, called from pages of the demo instance: code rows of the palio database and
 * the notices that make the instance reload them.
 */
public class DesignerTest {

    /**
     * Shared by every test. Rows written by one test stay for the others, so each test works under
     * its own top-level tree type: shop, objs, src or pages.
     */
    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Trims the output so that whitespace around the script does not spoil exact string
     * comparisons.
     */
    private static String run(String body) throws Exception {
        return server.run(body).trim();
    }

    @Test
    public void treeTypesAreFoundOrCreatedByPath() throws Exception {
        // addTreeTypes builds the chain shop then cart and outputs the id of the last one in the
        // chain.
        String id = run("$designer.addTreeTypes([\"shop\", \"cart\"])");
        // The same id comes back from the path lookup and from addTreeType for the existing name
        // cart, so an existing type is returned rather than created again. An unknown path outputs
        // nothing, and the brackets make that visible as "[]".
        assertEquals(id + "|" + id + "|true|[]",
                run("$designer.getTreeTypeIdByPath(\"shop.cart\")|$designer.addTreeType(designer.getTreeTypeIdByPath(\"shop\"), \"cart\", \"other\")"
                        + "|$designer.treeTypeExists(" + id + ")|[$designer.getTreeTypeIdByPath(\"nosuch.shop\")]"));
        run("$designer.updateTreeType(" + id + ", null, \"Cart\")");
        // The new name is read from the table itself, so this checks the write rather than a value
        // the module may hold.
        assertEquals("Cart", WebappServer.query("select NAME from P_TREE_TYPES where ID = ?", Long.valueOf(id)));
        run("$designer.removeTreeType(" + id + ")");
        // After removal the row is gone, so the query yields null.
        assertEquals(null, WebappServer.query("select NAME from P_TREE_TYPES where ID = ?", Long.valueOf(id)));
    }

    @Test
    public void objectsAreWrittenAndRunAgainAfterTheNotice() throws Exception {
        // addObject outputs the new object's id. The object's code is the dotted name "objs.box",
        // and its content prints its first argument in bold.
        String id = run("$designer.addObject(designer.addTreeTypes([\"objs\"]), 1, \"objs.box\", \"Box\", \"<b>$arg(0)</b>\", \"a box\")");
        // $#"objs.box"("x") runs the object by its code with the argument x.
        assertEquals("<b>x</b>|true|" + id + "|objs.box", run("$#\"objs.box\"(\"x\")|$designer.objectExists(\"objs.box\")"
                + "|$designer.getObjectId(\"objs.box\")|$designer.getObjectCode(" + id + ")"));

        // the changes of a request are announced by notifyDesigner in the same request
        run("$designer.updateObjectContent(\"objs.box\", \"<i>$arg(0)</i>\")");
        // The row already holds the italic content, yet without the notice the earlier bold
        // version still runs.
        assertEquals("<b>y</b>", run("$#\"objs.box\"(\"y\")"));
        // Sending the same update and notifyDesigner in one request makes the next run use the new
        // content.
        run("$designer.updateObjectContent(\"objs.box\", \"<i>$arg(0)</i>\")$designer.notifyDesigner()");
        assertEquals("<i>z</i>", run("$#\"objs.box\"(\"z\")"));

        run("$designer.removeObject(\"objs.box\")$designer.notifyDesigner()");
        assertEquals("false", run("$designer.objectExists(\"objs.box\")"));
    }

    @Test
    public void aCompiledObjectIsCopiedWithItsCode() throws Exception {
        // The object is run once before it is copied, so the copy is taken from an object the
        // instance has already compiled.
        run("$designer.addObject(designer.addTreeTypes([\"src\"]), 1, \"src.item\", \"src.item\", \"<u>item</u>\", null)");
        assertEquals("<u>item</u>", run("$#\"src.item\"()"));

        // copyObject outputs the id of the copy. The target path's missing tree types dst and deep
        // come into being, as the P_TREE_TYPE_ID check below shows.
        String copy = run("$designer.copyObject(\"src.item\", \"dst.deep.item\", false)");
        assertEquals("<u>item</u>", WebappServer.query("select TAG from P_OBJECTS where ID = ?", Long.valueOf(copy)));
        assertEquals("dst.deep.item", WebappServer.query("select NAME from P_OBJECTS where ID = ?", Long.valueOf(copy)));
        assertEquals(run("$designer.getTreeTypeIdByPath(\"dst.deep\")"),
                WebappServer.query("select P_TREE_TYPE_ID from P_OBJECTS where ID = ?", Long.valueOf(copy)).toString());
        // getObject yields a row of fields, and the sixth field (index 5) is the content.
        assertEquals("<u>item</u>", run("$for(\"x\", designer.getObject(\"src.item\"), {$x|})").split("\\|")[5]);
        // A second copy to an existing name outputs nothing.
        assertEquals("", run("$designer.copyObject(\"src.item\", \"dst.deep.item\", false)"));
    }

    @Test
    public void pagesAreAddedServedUpdatedAndRemoved() throws Exception {
        String body = run("$designer.addObject(designer.addTreeTypes([\"pages\"]), 1, \"pages.body\", \"Body\", \"<p>designed</p>\", null)");
        // The flags and "text/plain" are positional arguments. getPage reports them back below in
        // the same order.
        String page = run("$designer.addPage(designer.getTreeTypeIdByPath(\"pages\"), \"pages.one\", \"One\", " + body
                + ", null, false, false, true, false, \"text/plain\")");
        // get returns the status and then the body, so index 1 is the page's output, which here is
        // the body object's content.
        Object[] served = server.get("html.run?_I=demo&_P=" + page);
        assertEquals("<p>designed</p>", ((String) served[1]).trim());

        // Only the name is given. The other fields come back unchanged from getPage, so a null
        // argument leaves its field as it was.
        run("$designer.updatePage(" + page + ", null, null, \"Renamed\", null, null, null, null, null, null, null, null)"
                + "$designer.notifyDesigner()");
        assertEquals(page + "|" + run("$designer.getTreeTypeIdByPath(\"pages\")") + "|pages.one|Renamed|" + body
                + "||false|false|true|false|text/plain|false|", run("$for(\"x\", designer.getPage(\"pages.one\"), {$x|})"));

        run("$designer.removePage(\"pages.one\")$designer.notifyDesigner()");
        // After removal and the notice, the page's id no longer finds a page, and the body carries
        // the instance's missing-page text instead.
        assertTrue(((String) server.get("html.run?_I=demo&_P=" + page)[1]).contains("BRAK STRONY"));
    }
}
