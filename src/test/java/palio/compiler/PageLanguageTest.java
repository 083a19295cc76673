/*
 * Inserts six P_OBJECTS rows into the demo instance before any test runs. Each test then requests
 * a generated page, sometimes with a query string appended, and compares the text it returns. The
 * helper run also requires status 200, so compile and run-time errors are checked as text inside a
 * normal page.
 */
package palio.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.Messages;
import palio.WebappServer;

/**
 * Page code of types 1, 11 and 201 compiled and run by the demo instance: text, variables, module
 * calls, operators, blocks, object calls, the loop guard and compile errors.
 */
public class PageLanguageTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
        // Prints the argument count and the first two arguments, then sets @loc, then returns
        // arg(0); callers see the printed text followed by the returned value.
        object(91001, "lib.add", 1, "in[$argsCount():$arg(0),$arg(1)]$setParam(\"@loc\", \"inner\")$return(arg(0))");
        // $exit() stops the whole page, so "NOT" and anything the caller writes afterwards never
        // appear.
        object(91002, "lib.exit", 1, "E$exit()NOT");
        object(91003, "lib.cmp", 1, "$if(arg(0) > arg(1), {gt}, {le})");
        object(91004, "lib.eleven", 11, "eleven $arg(0)");
        // Type 201 is output exactly as stored, without expanding $x or $#91001.
        object(91005, "lib.static", 201, "static $x $#91001 text");
        // The one-argument $text.replace call is on the third line of the tag, which is where the
        // compile error is expected.
        object(91006, "lib.broken", 1, "ok\n$if(true, {\n  $text.replace(\"a\")})");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Rows go into tree type 1 with NAME 'test'; id, type, code and tag are bound as parameters in
     * that order.
     */
    private static void object(long id, String code, int type, String tag) throws Exception {
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, ?, ?, 'test', ?)",
                id, type, code, tag);
    }

    /**
     * Appends the query to the page URL; a non-200 status fails the test at once.
     */
    private static String run(String body, String query) throws Exception {
        Object[] page = server.get(WebappServer.page(body) + query);
        assertEquals(200, page[0]);
        return (String) page[1];
    }

    @Test
    public void textAndVariables() throws Exception {
        // "$$" prints a single "$", while "$(" and "${" pass through unchanged. With n=1&n=2,
        // $n[1] is the second value "2". The unknown $nothing prints empty, and $"lit}" prints its
        // literal text.
        assertEquals("a $ b jQuery $(\"#x\") ${y} [Bob] [2] [] [loc] {braces} lit}",
                run("a $$ b jQuery $(\"#x\") ${y} [$name] [$n[1]] [$nothing] $setParam(\"@l\", \"loc\")[$@l] {braces} $\"lit}\"",
                        "&name=Bob&n=1&n=2"));
    }

    @Test
    public void moduleCallsOverloadsAndOperators() throws Exception {
        // The comparison object gives gt for 5 > 3, le for 1.5 against 2.5, gt for "b" against
        // "a", and gt for the later date. true ^^ true is false, so that line is false; ~1 is -2,
        // 6 & 3 is 2, and 2.5 == 2 is false.
        assertEquals("aXc 2 [a, b] gt le gt gt true false -2 2 true false true",
                run("$text.replace(\"abc\", \"b\", \"X\") $java.lang.Math.max(1, 2) $import(java.util.Arrays)$Arrays.asList([\"a\", \"b\"])"
                        + " $#91003(5, 3) $#91003(toBigDecimal(\"1.5\"), toBigDecimal(\"2.5\")) $#91003(\"b\", \"a\")"
                        + " $#91003(toDate(\"2024-01-02\"), toDate(\"2024-01-01\"))"
                        + " $show(1 < 2 && !(1 == 2)) $show(true ^^ true || 1 >= 2) $show(~1) $show(6 & 3) $show(\"a\" != \"b\")"
                        + " $show(java.lang.Double.valueOf(\"2.5\") == 2) $show(java.lang.Double.valueOf(\"2.5\") != 2)", ""));
    }

    @Test
    public void blocksTryCaptureAndReturn() throws Exception {
        // x is "a", so the second $if prints "no". The message is still readable after $try ends,
        // giving "|boom". Each nested $try catches only its own error. capture stores the block's
        // text, not output. forEachDay covers three days across a month end, both ends included.
        assertEquals("yes no [1][2][3] <A:1><B:2> before caught: boom|boom IN:inner OUT:outer a[xyz]b [01-30][01-31][02-01]",
                run("$if(1 < 2, {yes}, {no}) $if(x == \"b\", {yes}, {no}) $for(\"i\", 1, 3, {[$i]})"
                        + " $for(\"row\", [[\"A\", 1], [\"B\", 2]], {<$row[0]:$row[1]>})"
                        + " $try({before $error.throwError(\"boom\") after}, {caught: $error.getMessage()})|$error.getMessage()"
                        + " $try({$try({$error.throwError(\"inner\")}, {IN:$error.getMessage()}) $error.throwError(\"outer\")}, {OUT:$error.getMessage()})"
                        + " $setParam(\"@c\", capture({xyz}))a[$@c]b"
                        + " $time.forEachDay(\"d\", toDate(\"2024-01-30\"), toDate(\"2024-02-01\"), {[$toString(d, \"MM-dd\")]})", "&x=a"));
        // exit ends the page from inside a called object
        assertEquals("A eleven 1 E", run("A $#91004(1) $#91002 after", ""));
    }

    @Test
    public void objectCallsWithArgumentsAndReturnedValues() throws Exception {
        // $#"lib.add"(5) has no second argument, so it prints "in[1:5,]5". The list [7, 8] becomes
        // two arguments. [outer] shows that the @loc set inside the object does not reach the
        // caller.
        assertEquals("in[2:x,2]x in[1:5,]5 in[2:7,8]7 [outer] static $x $#91001 text",
                run("$setParam(\"@loc\", \"outer\")$#91001(\"x\", 2) $#\"lib.add\"(5) $object(\"lib.add\", [7, 8]) [$@loc] $#\"lib.static\"", ""));
    }

    /**
     * Passing a null argument array runs lib.add with no arguments, so the count prints 0 and both
     * slots print empty.
     */
    @Test
    public void nullArgumentOfAnArrayParameterSurvivesTheRunTimeRematch() throws Exception {
        // i is known only at run time: object(String, Object[]) is compiled, object(Long, Object...) runs
        assertEquals("in[0:,]", run("$for(\"i\", [91001], {$object(i, null)})", ""));
    }

    @Test
    public void headerBodyAndStaticPages() throws Exception {
        object(91010, "page.header", 1, "HEADER$setParam(\"h\", \"fromHeader\")");
        object(91011, "page.body", 1, "body [$h]");
        WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) "
                + "values (91010, 1, 91010, 91011, 'Y', 'page.hb', 'test'), (91005, 1, null, 91005, 'Y', 'page.static', 'test')");
        // The header runs before the body in the same request: its parameter h reaches the body,
        // but its own text "HEADER" does not appear in the response.
        assertEquals("body [fromHeader]", server.get("html.run?_I=demo&_P=91010")[1]);
        assertEquals("static $x $#91001 text", server.get("html.run?_I=demo&_P=91005")[1]);

        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG, COMPRESSION) values (91012, 1, 1, 'page.squeezed', 'test', ?, 'Y')",
                "a   b\n\n   c $\"x\"");
        // With COMPRESSION 'Y', runs of spaces become one, blank lines and leading spaces are
        // dropped, and code still runs: "a   b\n\n   c $\"x\"" becomes "a b\nc x".
        assertEquals("a b\nc x", run("$#91012", ""));
    }

    @Test
    public void loopGuardStopsARunawayLoop() throws Exception {
        // 200000 iterations is enough to trip the loop guard, which prints its error and stops the
        // page before "done".
        String page = run("$for(\"i\", 1, 200000, {})done", "");
        assertTrue(page, page.contains(Messages.getLabel("Error.ObjectKink")));
        assertTrue(page, !page.contains("done"));
    }

    @Test
    public void compileErrorsNameObjectLineAndColumn() throws Exception {
        // The texts are read from Messages, so the checks follow whatever labels are configured.
        String prefix = Messages.getLabel("Compiler.Error");
        String inLine = Messages.getLabel("Compiler.InLine");
        String inColumn = Messages.getLabel("Compiler.InColumn");
        String call = Messages.getLabel("Compiler.MethodInvocation");
        String page = run("x $#\"lib.broken\"", "");
        // The message names the object id, then the line and column inside that object's tag.
        assertTrue(page, page.contains(prefix + 91006 + inLine + 3 + inColumn + 4 + ": " + call + "Text.replace(String)"));
        page = run("line1\n  $if(1, {x}", "");
        assertTrue(page, page.contains(inLine + 2 + inColumn + 13 + ": " + call + "if (',' or ')' expected)"));
        assertTrue(run("$nomodule.fn(1)", "").contains(inColumn + 2 + ": " + call + "nomodule.fn (no module or imported class nomodule)"));
        assertTrue(run("$no.such.Clazz.fn()", "").contains(Messages.getLabel("Compiler.WrongClassName") + "no.such.Clazz"));
        assertTrue(run("ok $\"open", "").contains(inColumn + 5 + ":  (unterminated string)"));
    }
}
