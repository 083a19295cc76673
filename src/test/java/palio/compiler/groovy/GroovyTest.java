/*
 * Stores Groovy objects (type 101) through SQL, refreshes each one with a clearObjects request,
 * and reads the resulting pages as plain text. A type-1 object, lib.echo, is inserted first for
 * Groovy code to call back into page code.
 */
package palio.compiler.groovy;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * Groovy objects (type 101) of the demo instance: scripts run as pages or called from page code,
 * classes called through run(args), the palio.Groovy helpers, and a class changed and refreshed.
 */
public class GroovyTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
        // Prints "got " plus arg(0) and returns arg(1); Groovy.object relies on both parts.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (92000, 1, 1, 'lib.echo', 'test', ?)",
                "got $arg(0)$return(arg(1))");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Stores a Groovy object, refreshes it (which writes its source for the class loader) and makes it a page. */
    private static void groovy(long id, String code, String tag) throws Exception {
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, 'test', ?)", id, code, tag);
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, 'test')", id, id, code);
        // Without this request the new or changed source would not be picked up.
        server.get("html.info?_Instance=demo&clearObjects=" + id);
    }

    private static String get(String path) throws Exception {
        return (String) server.get(path)[1];
    }

    @Test
    public void scriptPrintsToThePage() throws Exception {
        groovy(92001, "gr.Hello", "println \"hello ${args.length} ${params.x}\"; System.out.println('sysout'); print 'p'; return 'ret'");
        // Run as a page, args is empty and params.x is an array, so it prints "[7]". System.out
        // output lands in the page, and the returned 'ret' is not shown.
        assertEquals("hello 0 [7]\nsysout\np", get("html.run?_I=demo&_P=92001&x=7"));
        // Called from page code with two arguments, params.x is null, and the returned 'ret' is
        // written right after the printed text.
        assertEquals("[hello 2 null\nsysout\npret]", get(WebappServer.page("[$#\"gr.Hello\"(1, 2)]")));
    }

    @Test
    public void classRunsWithTheArgumentsOfItsCall() throws Exception {
        groovy(92002, "gr.Adder", "class Adder { def run(Object[] a) { println 'in run'; return a[0] + a[1] } }");
        // run receives the call's arguments: it prints "in run", then 3 + 4 returns 7.
        assertEquals("[in run\n7]", get(WebappServer.page("[$#\"gr.Adder\"(3, 4)]")));
    }

    @Test
    public void helpersReachModulesObjectsAndBlocks() throws Exception {
        groovy(92003, "gr.Helpers", "import palio.Groovy\n"
                + "palio.modules.Palio.condition(true, Groovy.asPalioCode { println 'closure ran' })\n"
                + "Groovy.modules(this, 'text')\n"
                + "println text.replace('abc', 'b', 'X')\n"
                + "println Groovy.object('lib.echo', 'a', 'b') + Groovy.object(92000L, 'c', 'd')\n"
                + "Groovy.out().print(Groovy.instance().getName())");
        // The echo calls print "got a" and "got c", and their returned values concatenate to "bd".
        // The last line prints the instance name.
        assertEquals("closure ran\naXc\ngot agot cbd\ndemo", get("html.run?_I=demo&_P=92003"));
    }

    @Test
    public void pageCodeCallsTheRefreshedClass() throws Exception {
        groovy(92004, "gu.Util", "package gu\nclass Util { static String hello() { 'v1' } }");
        String page = WebappServer.page("[$gu.Util.hello()]");
        assertEquals("[v1]", get(page));
        WebappServer.sql("update P_OBJECTS set TAG = ? where ID = 92004", "package gu\nclass Util { static String hello() { 'v2' } }");
        server.get("html.info?_Instance=demo&clearObjects=92004");
        // The same page URL now gives v2 after only the update and clearObjects, with no restart.
        assertEquals("[v2]", get(page));
    }
}
