/*
 * Exercises the util, disk, imager, json, beans, cms and newser modules through page bodies run on
 * a demo instance. Before starting, the database is emptied and the instance XML is rewritten to
 * add the cms module. Files go into one temporary directory made in start, and path builds names
 * inside it. The disk test starts its own loopback HTTP server to fetch from. The cms test fills
 * the W_* tables through insert, reads them back in page code and then requests the media URLs the
 * output holds. The newser test creates its own image table and asks html.media for an image
 * guarded by a checksum.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import palio.WebappServer;

/**
 * Modules util, disk, json, beans, cms (with html.wmedia) and newser (with html.media) through
 * pages of the demo instance, which here also starts the cms module.
 */
public class DataModulesTest {

    /**
     * Milliseconds in one day, used to place publication dates before and after the current time.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static WebappServer server;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        server.addInstance("demo", xml.replace("</instance>", "<module name=\"cms\"/></instance>"));
        server.start();
        server.waitForDemo();
        // Every file the tests write lands here; stop does not delete the directory.
        dir = Files.createTempDirectory("palio-data").toFile();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String run(String body) throws Exception {
        // Trims surrounding whitespace so outputs can be compared exactly.
        return server.run(body).trim();
    }

    /**
     * Joins a name to the temporary directory using the platform separator.
     */
    private static String path(String name) {
        return new File(dir, name).getPath();
    }

    @Test
    public void utilSortsConvertsSpellsAmountsAndWalksTrees() throws Exception {
        String rows = "$java.util.Arrays.asList([[\"b\", 2], [\"a\", null], [\"C\", 1]])";
        // Both two-column sorts print C, b, a; sorting by the number column gives 1, then 2, then
        // the row whose value is null. getChildren of id 1 over id and parent pairs returns 2 and
        // 5 as direct children and 3 as the child of 2, so grandchildren are included.
        // urlEncodeAll turns the space into '+', '&' into %26 and the non-ASCII letter into its
        // two UTF-8 bytes, while urlDecode reverses the first two.
        assertEquals("Cba|Cba|0.5,1,1.5,|YWI/|01abff|a+b%26%C5%BC|a b&|2,3,5,|x", run(
                "$for(\"r\", $util.sort(" + rows + ", 1, true, true, false), {$r[0]})"
                + "|$for(\"r\", $util.sort(" + rows + ", 0, false, false, false), {$r[0]})"
                + "|$for(\"r\", $util.sort($java.util.Arrays.asList([[1], [1.5], [0.5]]), 0), {$r[0],})"
                + "|$util.base64($util.toByteTable([97, 98, 63]))|$util.toHexString($util.toByteTable([1, 171, 255]))"
                + "|$util.urlEncodeAll(\"a b&ż\")|$util.urlDecode(\"a+b%26\")"
                + "|$for(\"r\", $util.getChildren($java.util.Arrays.asList([[1, null], [2, 1], [3, 2], [4, null], [5, 1]]), 1), {$r[0],})"
                + "|$util.serializeRead($util.serialize(\"x\"))"));
        // The amount is spelled out with the currency's words in the chosen language. The _PL
        // variant takes only the amount, and 1.5 is read as one złoty and fifty groszy.
        assertEquals("jeden tysiąc dwieście trzydzieści cztery złote, pięćdziesiąt sześć groszy|dwa złote, dwa grosze"
                + "|one thousand two hundred thirty four dollars, fifty six cents|jeden złoty, pięćdziesiąt groszy", run(
                "$util.formatMoneyAmountUsingWords(\"1234.56\", \"PLN\", \"pl\")|$util.formatMoneyAmountUsingWords_PL(\"2.02\")"
                + "|$util.formatMoneyAmountUsingWords(\"1234.56\", \"USD\", \"en\")|$util.formatMoneyAmountUsingWords_PL(\"1.5\")"));
        // a page that takes no checksum keeps that flag through serialization
        assertEquals("true", server.get(NetTest.groovy(server, "def p = palio.Groovy.instance().getPage(Long.valueOf(palio.modules.Palio.getParam('_P').toString()))\n"
                + "print palio.modules.Util.serializeRead(palio.modules.Util.serialize(p)).noChecksum()"))[1].toString().trim());
    }

    @Test
    public void thumbnailIsAJpegOfTheAskedQuality() throws Exception {
        // A seeded random fill gives the same noisy image on every run, so JPEG size depends
        // strongly on the quality setting.
        BufferedImage noise = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                noise.setRGB(x, y, random.nextInt(0xffffff));
        ImageIO.write(noise, "png", new File(path("noise.png")));
        String read = "$disk.read(\"" + path("noise.png") + "\")";
        // Two thumbnails at quality 5 and 100 are measured, and one at quality 50 is decoded to
        // read its size. The 200x100 image fits the 100x100 box as 100x50, keeping its aspect
        // ratio.
        String[] sizes = run("$util.length($util.createThumbnail(" + read + ", 100, 100, 5, 2))"
                + " $util.length($util.createThumbnail(" + read + ", 100, 100, 100, 2))"
                + " $imager.imageSize($imager.createImage($util.createThumbnail(" + read + ", 100, 100, 50, 1), \"jpg\"))").split(" ", 3);
        assertEquals("[100, 50]", sizes[2]);
        // The quality-5 thumbnail must be less than half the size of the quality-100 one.
        assertTrue(sizes[0] + " < " + sizes[1], 2 * Long.parseLong(sizes[0]) < Long.parseLong(sizes[1]));
    }

    @Test
    public void diskWritesReadsListsMovesAndFetchesUrls() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/file", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only requests carrying this exact Basic Authorization header get 200 and the
                // content; others get 401, and the copy call without credentials fails on that.
                boolean allowed = "Basic YTpi".equals(exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = (allowed ? "remote content" : "no").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/file";
            // A gzip file with known content for decompressGZIP to unpack.
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            OutputStream zip = new GZIPOutputStream(gz);
            zip.write("packed".getBytes(StandardCharsets.UTF_8));
            zip.close();
            Files.write(new File(path("a.gz")).toPath(), gz.toByteArray());
            String f = path("t.txt");
            // The written text plus '!' is 11 UTF-8 bytes, because four of its six letters take
            // two bytes each. The ls pattern matches only t.txt at that point. The authenticated
            // fetch reports the 14 bytes of 'remote content'. The fetch without credentials
            // reaches the try handler. fileInfo index 1 is the renamed file's path. Deleting a
            // directory fails with a message naming it.
            assertEquals("zażółć!|11|[[" + path("t.txt") + ", true]]|14|remote content|fail|packed11|" + path("u.txt") + "|1|" + dir + " is not a file", run(
                    "$disk.write(\"" + f + "\", \"zażółć\", \"UTF-8\")$disk.append(\"" + f + "\", \"!\", \"UTF-8\")"
                    + "$disk.readText(\"" + f + "\", \"UTF-8\")|$disk.getSize(\"" + f + "\")|$disk.ls(\"" + dir + "\", \".*\\\\.txt\")"
                    + "|$disk.copyURLToFile(\"" + url + "\", \"" + path("r.bin") + "\", \"a\", \"b\", 2000)|$disk.readText(\"" + path("r.bin") + "\")"
                    + "|$try({$disk.copyURLToFile(\"" + url + "\", \"" + path("s.bin") + "\")}, {fail})"
                    + "$disk.decompressGZIP(\"" + path("a.gz") + "\", \"" + path("a.out") + "\")|$disk.readText(\"" + path("a.out") + "\")"
                    + "$disk.copyFile(\"" + f + "\", \"" + path("c.txt") + "\")$disk.rename(\"" + path("c.txt") + "\", \"" + path("u.txt") + "\")"
                    + "|$setParam(\"i\", $disk.fileInfo(\"" + path("u.txt") + "\"))$i[1]|$util.length($disk.convertFile($util.toByteTable([196, 133]), \"UTF-8\", \"ISO-8859-2\"))"
                    + "$disk.deleteFile(\"" + path("u.txt") + "\")"
                    + "|$try({$disk.deleteFile(\"" + dir + "\")}, {$error.getMessage()})"));
            // The rename moved the copy to u.txt, and deleteFile then removed it.
            assertTrue(!new File(path("u.txt")).exists());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void jsonAndBeansCarryPropertiesBetweenObjectsParamsAndText() throws Exception {
        // The test bean starts with prop2 'Cheese'. fromParams with prefix 'x.' fills prop1 from
        // the two repeated x.prop1 values and prop2 from x.prop2. Prefix 'z.' matches no param and
        // leaves both properties as they were.
        String result = (String) server.get(WebappServer.page("$setParam(\"@b\", $beans.getTestClass())$beans.get($@b, \"prop2\")"
                + "$beans.fromParams(\"x.\", $@b, null)$beans.fromParams(\"z.\", $@b, null)|$beans.get($@b, \"prop1\")|$beans.get($@b, \"prop2\")"
                + "$beans.set($@b, \"prop2\", \"Ham\")$beans.toParams(\"y.\", $@b)|$getParam(\"y.prop2\")"
                + "|$json.toJSON($beans.toMap($@b))"
                + "|$beans.get($json.fromJSON(\"{\\\"prop2\\\": \\\"Z\\\", \\\"prop1\\\": [\\\"k\\\"]}\", \"palio.modules.beans.TestClass\", null), \"prop1\")")
                + "&x.prop1=a&x.prop1=b&x.prop2=Q")[1];
        // All whitespace is stripped before comparing, so spacing in list and JSON output does not
        // matter.
        assertEquals("Cheese|[a,b]|Q|Ham|{\"prop2\":\"Ham\",\"prop1\":[\"a\",\"b\"]}|[k]", result.replaceAll("\\s", ""));
    }

    /**
     * Values come flattened, and each run as long as the column list becomes one row, so three
     * columns with six values make two inserts. A last partial run is padded with nulls, because
     * copyOfRange fills past the array's end with null.
     */
    private static void insert(String table, String columns, Object... values) throws Exception {
        StringBuilder marks = new StringBuilder();
        // One placeholder per comma-separated column, the first without a leading comma.
        for (int i = 0; i < columns.split(",").length; i++)
            marks.append(i > 0 ? ", ?" : "?");
        for (int i = 0; i < values.length; i += columns.split(",").length)
            WebappServer.sql("insert into " + table + " (" + columns + ") values (" + marks + ")",
                    java.util.Arrays.copyOfRange(values, i, i + columns.split(",").length));
    }

    @Test
    public void cmsReadsAndExportsNewsAndItsMediaAreServed() throws Exception {
        // Publication dates one and two days back and one day ahead; the future news 102 then
        // stays out of every latest list below.
        Timestamp yesterday = new Timestamp(System.currentTimeMillis() - DAY);
        Timestamp before = new Timestamp(System.currentTimeMillis() - 2 * DAY);
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
        insert("W_LANGUAGES", "ID, CODE", 1, "pl", 2, "en");
        insert("W_NEWS_TYPES", "ID, CODE", 1, "ART");
        insert("W_CATEGORIES", "ID, PARENT_ID, CODE, NAME, STATUS", 10, null, "NEWS", "News", "A", 11, 10, "SPORT", "Sport", "A",
                12, 11, "FOOT", "Football", "A");
        // News 100 and 102 are first-page items and 101 is not; urgency differs for each.
        insert("W_NEWS", "ID, TYPE_ID, PUBLICATION_DATE, URGENCY, FIRST_PAGE, STATUS", 100, 1, yesterday, 2, "Y", "A",
                101, 1, before, 5, "N", "A", 102, 1, tomorrow, 1, "Y", "A");
        insert("W_NEWS_STD_ITEMS", "NEWS_ID, LANGUAGE_ID, TITLE, LEAD, CONTENT", 100, 1, "Mecz", "Wygrana", "<P class=\"x\">Tekst</P>",
                100, 2, "Match", "Won", "<p>Text</p>", 101, 1, "Stary", "l", "b", 102, 1, "Przyszly", "l", "b");
        insert("W_NEWS_ITEM_TYPES", "ID, TYPE_ID, NAME, TYPE", 1, 1, "author", "T");
        insert("W_NEWS_ITEMS", "NEWS_ID, LANGUAGE_ID, TYPE_ID, TEXT_ITEM", 100, 1, 1, "Jan");
        insert("W_NEWS_CATEGORIES", "NEWS_ID, CATEGORY_ID, PUBLICATION_DATE, FIRST_PAGE, IS_MAIN", 100, 12, yesterday, "Y", "Y",
                101, 10, before, "N", "N");
        insert("W_MEDIA", "ID, FILE_NAME, WIDTH, HEIGHT, DOC_SIZE, CONTENT", 200, "a.png", 40, 20, 4, "PNGX".getBytes("UTF-8"));
        insert("W_NEWS_MEDIA", "NEWS_ID, MEDIA_ID, IS_MAIN", 100, 200, "Y");
        insert("W_THUMBNAIL_TYPES", "ID, CODE, STATUS", 1, "SMALL", "A");
        insert("W_MEDIA_THUMBNAILS", "ID, MEDIA_ID, THUMBNAIL_TYPE_ID, WIDTH, HEIGHT, MIME_TYPE, DOC_SIZE, CONTENT", 300, 200, 1, 10, 5,
                "image/png", 2, "TH".getBytes("UTF-8"));

        // Subcategories of 10 include 10 itself and every descendant, giving 10,11,12. The latest
        // Polish news are 100 then 101, with 102 left out as future. Filtering by FOOT keeps only
        // 100, which is linked to that category. The list form for NEWS also yields only 100.
        String read = run("$cms.getCategoryIdByCode(\"SPORT\")|$cms.getCategoryName(\"FOOT\")|$cms.getSubCategoryIdsAsText(10)"
                + "|$for(\"n\", $cms.getLatestNews(\"ART\", \"pl\", null, null, 10), {$n[2],})"
                + "|$for(\"n\", $cms.getLatestNews(\"ART\", \"FOOT\", \"pl\", null, null, null, null, 10), {$n[2],})"
                + "|$for(\"n\", $cms.getLatestNews(\"ART\", [\"NEWS\"], true, \"pl\", 3, null, 10), {$n[2],})"
                + "|$cms.getNews(100, \"en\")|$cms.getNewsItem(100, 1, \"author\")|$cms.getLanguageIdByCode(\"en\")"
                + "|$cms.clearContent(\"<P class=\\\"x\\\">Tekst</P>\")|$cms.createEmailLinks(\"to a@b.pl\")"
                + "|$cms.getMainImage(100, null)|$cms.getImage(200, \"SMALL\")");
        assertTrue(read, read.startsWith("11|Football|10,11,12|Mecz,Stary,|Mecz,|Mecz,|[100, "));
        // clearContent strips the tags and leaves the text followed by a newline, and
        // createEmailLinks wraps the address in a mailto link.
        assertTrue(read, read.contains(", Match, Won, <p>Text</p>]|Jan|2|Tekst\n|to <a href=\"mailto:a@b.pl\">a@b.pl</a>|["));
        // Pulls two media URLs out of the end of the output, the main image at 40x20 and the SMALL
        // thumbnail at 10x5, and unescapes &amp; so they can be requested.
        String[] media = read.replaceAll("(?s).*\\|\\[/palio/(\\S+), 40, 20\\]\\|\\[/palio/(\\S+), 10, 5\\]$", "$1 $2").replace("&amp;", "&").split(" ");
        assertEquals("PNGX", server.get(media[0])[1]);
        assertEquals("TH", server.get(media[1])[1]);

        // Exports news 100 in language 1 as NewsML with an extra source property; the English
        // title must not appear.
        String newsML = run("$cms.exportNewsML(null, 100, 1, $util.createMap([\"source\"], [\"test\"]))");
        assertTrue(newsML, newsML.contains("<Property FormalName=\"source\" Value=\"test\"/>")
                && newsML.contains("<HeadLine>Mecz</HeadLine>") && newsML.contains("<Property FormalName=\"author\" Value=\"Jan\"/>")
                && newsML.contains("<Property FormalName=\"Category\" Value=\"FOOT\"/>") && !newsML.contains("Match"));
        String xslt = "<xsl:stylesheet version=\\\"1.0\\\" xmlns:xsl=\\\"http://www.w3.org/1999/XSL/Transform\\\"><xsl:output method=\\\"text\\\"/>"
                + "<xsl:template match=\\\"/\\\">T=<xsl:value-of select=\\\"news/content[@language='en']/title\\\"/></xsl:template></xsl:stylesheet>";
        // The stylesheet's quotes are escaped twice because it is embedded in a page string. With
        // a stylesheet given, exportNews returns the transformed text, here the English title.
        assertEquals("T=Match", run("$cms.exportNews(null, 100, null, \"UTF-8\", false, \"" + xslt + "\")"));
        // This form writes news_100.zip into the directory, holding the news XML and its media
        // under media/.
        run("$cms.exportNews(null, 100, null, true, true, null, \"" + dir + "\", true)");
        ZipFile zip = new ZipFile(path("news_100.zip"));
        try {
            // The zipped XML names the main category with its code and id and refers to the image
            // by its path inside the archive.
            String news = new String(readAll(zip, "news_100.xml"), "UTF-8");
            assertTrue(news, news.contains("<category code=\"FOOT\" id=\"12\" main=\"Y\">Football</category>")
                    && news.contains("file=\"media/200_a.png\""));
            assertEquals("PNGX", new String(readAll(zip, "media/200_a.png"), "UTF-8"));
        } finally {
            zip.close();
        }
    }

    /**
     * Reads a whole zip entry one byte at a time until read returns -1.
     */
    private static byte[] readAll(ZipFile zip, String name) throws Exception {
        java.io.InputStream in = zip.getInputStream(zip.getEntry(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void newserMediaAreServedFromTheDataConnector() throws Exception {
        // The image table is created directly by SQL, so html.media has a stored row to serve.
        WebappServer.sql("create table n_images (ID numeric(12) primary key, SOURCE varchar(100), MIME_TYPE varchar(50), "
                + "LAST_UPDATED timestamp, DOC_SIZE numeric(10), CONTENT bytea)");
        WebappServer.sql("insert into n_images values (?, ?, ?, ?, ?, ?)", 1, "n.gif", "image/gif",
                new Timestamp(System.currentTimeMillis()), 3, "GIF".getBytes("UTF-8"));
        String query = "_Instance=demo&_Option=NewserImage&_ID=1";
        // The _CheckSum parameter is the Java hashCode of the query string followed by a fixed
        // suffix; with a matching sum the stored bytes come back with status 200.
        Object[] image = server.get("html.media?" + query + "&_CheckSum=" + (query + "8023123").hashCode());
        assertEquals(200, image[0]);
        assertEquals("GIF", image[1]);
    }
}
