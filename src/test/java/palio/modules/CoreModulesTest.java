/*
 * Runs short page bodies on one demo server and compares their output with expected text, each
 * test covering a group of core modules. The run helper stores the body as a new page, requests it
 * with an extra query string, requires status 200 and returns the body. A call that fails inside a
 * page is only printed when the page catches it with try, as the error test does.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The core modules (palio, sql, text, xml, crypto, lang) and the modules logic, error, cache, json and
 * beans, each called by page code of the demo instance.
 */
public class CoreModulesTest {

    /**
     * Started once before all tests and stopped after them.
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
     * The query is appended straight to the page URL, so it must start with '&' to add parameters.
     */
    private static String run(String body, String query) throws Exception {
        Object[] page = server.get(WebappServer.page(body) + query);
        assertEquals(200, page[0]);
        return (String) page[1];
    }

    @Test
    public void palioConvertsAndShowsValues() throws Exception {
        // The f=y parameter reads as boolean true. A date shown on its own prints day-first, and a
        // pattern string sets its own layout. toCurrency groups thousands and uses a decimal
        // comma, so 1234.5 prints as 1, a separator, then 234,50.
        String page = run("$toLong(\"12\") $toBigDecimal(\"1.50\") $toBoolean(\"y\") $toDate(\"2024-01-02\")"
                + " $toString(toDate(\"2024-01-02 10:11\"), \"yyyy/MM/dd HH\") $toString(toDate(toDate(\"02-01-2024 10:11:12\"), 3))"
                + " [$show(null)] $getBooleanParam(\"f\") $toCurrency(toBigDecimal(\"1234.5\"))", "&f=y");
        assertTrue(page, page.startsWith("12 1.50 true 02-01-2024 2024/01/02 10 02-01-2024 [] true 1"));
        // The character between the 1 and 234 is left unchecked, so only the start and the end of
        // the output are matched.
        assertTrue(page, page.endsWith("234,50"));
    }

    @Test
    public void sqlReadsWritesAndRunsTransactions() throws Exception {
        // The write returns 0 for the DDL and 1 for a one-row insert. Row 2 was rolled back and
        // never appears, while the committed row 3 does. Two successive reads of the same sequence
        // must increase.
        assertEquals("0 1 [1, one] 1 1 <1:one><3:three> true",
                run("$sql.write(\"palio\", \"create table T_CORE (ID bigint, NAME varchar(40))\", [])"
                        + " $sql.write(\"palio\", \"insert into T_CORE values (?, ?)\", [1, \"one\"])"
                        + " $sql.readLine(\"palio\", \"select ID, NAME from T_CORE where ID = ?\", [1])"
                        + " $sql.transactionStart()$sql.transactionAdd(\"palio\")$sql.write(\"palio\", \"insert into T_CORE values (?, ?)\", [2, \"two\"])"
                        + "$sql.rollback()$sql.transactionStop()"
                        + " $sql.transactionStart()$sql.transactionAdd(\"palio\")$sql.write(\"palio\", \"insert into T_CORE values (?, ?)\", [3, \"three\"])"
                        + "$sql.commit()$sql.transactionStop()"
                        + " $sql.read(\"palio\", \"row\", \"select ID, NAME from T_CORE order by ID\", [], {<$row[0]:$row[1]>})"
                        + " $show(sql.getSequence(\"palio\", \"P_MODULES_S\") < sql.getSequence(\"palio\", \"P_MODULES_S\"))", ""));
    }

    @Test
    public void textXmlCryptoLangAndLogic() throws Exception {
        // The split keeps the empty middle field. The translation is stored for language pl and
        // read back without a language argument, while an unknown key prints empty.
        assertEquals("[a, , b] aXc got x 900150983cd24fb0d6963f7d28e17f72 [cześć][nokey] true",
                run("$text.split(\"a,,b\", \",\") $text.replace(\"abc\", \"b\", \"X\")"
                        + " $xml.transform(\"<a>x</a>\", \"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                        + "<xsl:output method='text'/><xsl:template match='/'>got <xsl:value-of select='a'/></xsl:template></xsl:stylesheet>\","
                        + " null, \"UTF-8\", \"UTF-8\")"
                        + " $org.apache.commons.codec.binary.Hex.encodeHexString(crypto.digest("
                        + "org.apache.commons.codec.binary.StringUtils.getBytesUtf8(\"abc\"), \"MD5\"))"
                        + " $lang.insertTranslation(\"hello\", \"pl\", \"my.Cls\", \"cześć\")[$lang.getTranslation(\"hello\", \"my.Cls\")]"
                        + "[$lang.getTranslation(\"nokey\", \"my.Cls\")] $logic.equalsIgnoreCase(\"a\", \"A\")", ""));
    }

    @Test
    public void errorCacheJsonAndBeans() throws Exception {
        // After a caught NumberFormatException the error module holds its type and message until
        // clear empties them. The default cache and a named cache both store values. Setting the
        // bean's time property to 0 is seen both by beans.get and by the param that toParams
        // writes under the prefix 'd.'.
        assertEquals("[NumberFormatException][For input string: \"abc\"][] [v][1][false] {a=1} [0][0]",
                run("$try({$toLong(\"abc\")})[$error.getType()][$error.getMessage()]$error.clear()[$error.getMessage()]"
                        + " $cache.put(\"k\", \"v\")[$cache.get(\"k\")]$cache.createCache(\"c1\")$cache.put(\"c1\", \"a\", 1)"
                        + "[$cache.get(\"c1\", \"a\")][$cache.containsKey(\"c1\", \"b\")]"
                        + " $json.fromJSON(\"{\\\"a\\\": 1}\", \"java.util.HashMap\", null)"
                        + " $setParam(\"@d\", toDate(\"02-01-2024\"))$beans.set(@d, \"time\", 0)[$beans.get(@d, \"time\")]"
                        + "$beans.toParams(\"d.\", @d)[$d.time]", ""));
    }
}
