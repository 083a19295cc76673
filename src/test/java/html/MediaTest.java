/*
 * Starts a server of its own on an emptied database. Before start, web.xml is rewritten to map
 * FileServlet under /files/, and a CSS file is placed under WEB-INF. One small PNG is then stored
 * in the media, CMS media and ad tables. Each test asks a content servlet for it through Http and
 * compares the bytes, headers and status: 304 for unchanged content, and 400 or 404 for a wrong
 * checksum or an unknown id or path. Addresses that need a checksum are built by checksummed.
 */
package html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The servlets that send content: html.media (P_MEDIA), html.wmedia (W_MEDIA), html.imgbuff (images of
 * module imager), html.ads (AD_* tables), html.resource and html.script (classpath), FileServlet (files).
 */
public class MediaTest {

    private static WebappServer server;
    /**
     * Bytes of a 2 by 2 RGB image encoded as PNG. It is set in start and compared with every body
     * that should carry the image.
     */
    private static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // web.xml is read before the server starts, so a servlet and its mapping can be inserted
        // before the closing web-app tag.
        File webXml = new File(server.getWebInf(), "web.xml");
        String xml = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.UTF_8);
        // The absolute path becomes the basePath init param. b.txt written there is what
        // files/b.txt must return.
        File files = new File("target/test-files").getAbsoluteFile();
        files.mkdirs();
        Files.write(new File(files, "b.txt").toPath(), "from basePath".getBytes(StandardCharsets.UTF_8));
        // The old file is removed and then written again with the extra servlet entries appended.
        webXml.delete();
        Files.write(webXml.toPath(), xml.replace("</web-app>", "<servlet><servlet-name>files</servlet-name><servlet-class>html.FileServlet</servlet-class>"
                + "<init-param><param-name>basePath</param-name><param-value>" + files + "</param-value></init-param></servlet>"
                + "<servlet-mapping><servlet-name>files</servlet-name><url-pattern>/files/*</url-pattern></servlet-mapping></web-app>")
                .getBytes(StandardCharsets.UTF_8));
        // The stylesheet staticFiles reads back at static/css/a.css.
        new File(server.getWebInf(), "static/css").mkdirs();
        Files.write(new File(server.getWebInf(), "static/css/a.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
        server.start();
        server.waitForDemo();

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        png = image.toByteArray();
        // The rows use fixed ids from 71 to 84 so the tests can name them. Mime type 71 is shared
        // by the P_MEDIA and W_MEDIA rows.
        WebappServer.sql("insert into P_MIME_TYPES (ID, NAME, VALUE) values (71, 'png', 'image/png')");
        WebappServer.sql("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, DOC_SIZE, CODE, NAME, FILE_NAME, CONTENT) values (71, 1, 71, ?, 'logo', 'logo', 'logo.png', ?)", png.length, png);
        WebappServer.sql("insert into W_MEDIA (ID, P_MIME_TYPE_ID, FILE_NAME, DOC_SIZE, CONTENT) values (72, 71, 'w.png', ?, ?)", png.length, png);
        WebappServer.sql("insert into AD_ROTATORS (ID, TYPE) values (73, 'S'), (74, 'D')");
        WebappServer.sql("insert into AD_MEDIA (ID, MIME_TYPE, DOC_SIZE, CONTENT) values (73, 'image/png', ?, ?)", png.length, png);
        // Ad 73 in rotator 73 allows two views and has a target link. Ad 74 in rotator 74 has no
        // view limit and no link. Both show media 73.
        WebappServer.sql("insert into AD_ADS (ID, ROTATOR_ID, MEDIA_ID, MAX_VIEW_COUNT, TARGET_LINK) values (73, 73, 73, 2, 'http://ads.invalid/go'), (74, 74, 73, null, null)");
        // Empty log rows whose ids the ads requests pass as _LogID.
        WebappServer.sql("insert into AD_LOG (ID) values (81), (82), (83), (84)");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void mediaOfAPageAddress() throws Exception {
        String url = (String) server.get(WebappServer.page("$media.url(\"logo\")"))[1];
        // The page prints the address HTML-escaped. The unescaped form is fetched here, and the
        // escaped one is accepted too.
        Http media = request(url.replace("&amp;", "&"));
        assertEquals(200, media.status);
        assertArrayEquals(png, media.bytes);
        assertEquals("image/png", media.header("Content-Type"));
        assertEquals("inline; filename=\"logo.png\"", media.header("Content-Disposition"));
        assertEquals(200, request(url).status);
        // Sending the Last-Modified value back as If-Modified-Since gets a 304.
        assertEquals(304, request(url, "If-Modified-Since", media.header("Last-Modified")).status);

        // _AsAttachment=true turns the inline disposition into an attachment.
        assertEquals("attachment; filename=\"logo.png\"", request(checksummed("html.media?", "_Instance=demo&_Option=Palio&_ID=71&_AsAttachment=true")).header("Content-Disposition"));
        // The checksum is right but no media has id 79, so the answer is 404. On the next line the
        // id exists but the checksum is wrong, so the answer is 400.
        assertEquals(404, request(checksummed("html.media?", "_Instance=demo&_Option=Palio&_ID=79")).status);
        assertEquals(400, request("html.media?_Instance=demo&_Option=Palio&_ID=71&_CheckSum=1").status);
    }

    @Test
    public void mediaOfASimpleAddress() throws Exception {
        // Adds a text row with a dotted code, and the PNG again with NO_CHECKSUM set to Y.
        WebappServer.sql("insert into P_MIME_TYPES (ID, NAME, VALUE) values (75, 'txt', 'text/plain')");
        WebappServer.sql("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, DOC_SIZE, CODE, NAME, FILE_NAME, CONTENT) values (75, 1, 75, 6, 'docs.price.txt', 'price', 'price.txt', ?)",
                "12 EUR".getBytes(StandardCharsets.UTF_8));
        WebappServer.sql("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, DOC_SIZE, CODE, NAME, FILE_NAME, NO_CHECKSUM, CONTENT) values (76, 1, 71, ?, 'img.logo.png', 'logo', 'logo.png', 'Y', ?)",
                png.length, png);
        // The dotted codes become paths under /palio/media/demo/. The text address carries a
        // checksum, while the row marked NO_CHECKSUM gets none.
        String[] urls = ((String) server.get(WebappServer.page("$media.simpleUrl(\"docs.price.txt\") $media.url(\"img.logo.png\", true)"))[1]).split(" ");
        assertTrue(urls[0], urls[0].startsWith("/palio/media/demo/docs/price.txt?_CheckSum="));
        assertEquals("/palio/media/demo/img/logo.png", urls[1]);
        Http price = request(urls[0]);
        assertEquals("12 EUR", price.body());
        assertTrue(price.header("Content-Type"), price.header("Content-Type").startsWith("text/plain"));
        assertEquals("inline; filename=\"price.txt\"", price.header("Content-Disposition"));
        assertArrayEquals(png, request(urls[1]).bytes);

        // Swaps the checksum's leading minus, if any, for a 1. For example, _CheckSum=-42 becomes
        // _CheckSum=142 and _CheckSum=42 also becomes _CheckSum=142, so the value no longer
        // matches.
        assertEquals(400, request(urls[0].replaceFirst("=-?", "=1")).status);
        // An unknown code or an unknown instance in the path gives 404.
        assertEquals(404, request("/palio/media/demo/docs/cost.txt").status);
        assertEquals(404, request("/palio/media/nowhere/img/logo.png").status);
    }

    @Test
    public void cmsMedia() throws Exception {
        Http media = request(checksummed("html.wmedia?", "_Instance=demo&_ID=72"));
        assertEquals(200, media.status);
        assertArrayEquals(png, media.bytes);
        assertEquals("inline; filename=\"w.png\"", media.header("Content-disposition"));
        assertEquals(304, request(checksummed("html.wmedia?", "_Instance=demo&_ID=72"), "If-Modified-Since", media.header("Last-Modified")).status);
        assertEquals(404, request(checksummed("html.wmedia?", "_Instance=demo&_ID=79")).status);
        // A wrong checksum on html.wmedia gives 404, where html.media answers 400.
        assertEquals(404, request("html.wmedia?_Instance=demo&_ID=72&_CheckSum=1").status);
    }

    @Test
    public void bufferedImageIsSentOnce() throws Exception {
        // The page makes a copy of the logo through imager, registers it and prints its address.
        String url = (String) server.get(WebappServer.page("$imager.imageURL(imager.createImage(media.get(\"logo\"), \"png\"), \"b.png\", false)"))[1];
        Http image = request(url.replace("&amp;", "&"));
        assertEquals(200, image.status);
        assertEquals("image/png", image.header("Content-Type"));
        assertEquals(2, ImageIO.read(new java.io.ByteArrayInputStream(image.bytes)).getWidth());
        // Asking again for the same address gives 404, so the buffered image is served once.
        assertEquals(404, request(url.replace("&amp;", "&")).status);
    }

    @Test
    public void adsAreDrawnViewedAndOpened() throws Exception {
        // Drawing from rotator 73 sends its only ad's media and writes ad id 73 into log row 81.
        Http drawn = request(checksummed("html.ads?", "_Instance=demo&_Connector=data&_Action=draw&_RotatorID=73&_LogID=81"));
        assertEquals(200, drawn.status);
        assertArrayEquals(png, drawn.bytes);
        assertEquals(73L, ((Number) WebappServer.query("select AD_ID from AD_LOG where ID = 81")).longValue());

        // Opening through the same log row redirects to the ad's target link and counts one open.
        Http open = request(checksummed("html.ads?", "_Instance=demo&_Connector=data&_Action=open&_LogID=81"));
        assertEquals(302, open.status);
        assertEquals("http://ads.invalid/go", open.header("Location"));
        assertEquals(1L, ((Number) WebappServer.query("select OPEN_COUNT from AD_ADS where ID = 73")).longValue());

        // Counts a view of ad 73 under a fresh log row.
        assertEquals(200, request(checksummed("html.ads?", "_Instance=demo&_Connector=data&_Action=view&_AdID=73&_LogID=82")).status);
        // the second view reached MAX_VIEW_COUNT: the ad is blocked
        assertEquals("B", WebappServer.query("select STATUS from AD_ADS where ID = 73"));
        // Rotator 74's ad has no view limit, so it is still drawn.
        assertEquals(200, request(checksummed("html.ads?", "_Instance=demo&_Connector=data&_Action=draw&_RotatorID=74&_LogID=84")).status);
        // Rotator 73's only ad is now blocked, so drawing from it gives 404.
        assertEquals(404, request(checksummed("html.ads?", "_Instance=demo&_Connector=data&_Action=draw&_RotatorID=73&_LogID=84")).status);
        // A wrong checksum on html.ads also gives 404.
        assertEquals(404, request("html.ads?_Instance=demo&_Connector=data&_Action=view&_AdID=74&_LogID=84&_CheckSum=1").status);
    }

    @Test
    public void classpathResourcesAndScripts() throws Exception {
        Http script = request("html.script?_Instance=demo&_fileName=date.js");
        assertEquals(200, script.status);
        assertTrue(script.header("Content-Type"), script.header("Content-Type").startsWith("text/javascript"));
        assertTrue(script.body().contains("dateParse"));
        // A file name climbing out of the scripts with ../ is answered with 404.
        assertEquals(404, request("html.script?_Instance=demo&_fileName=../../palio/Version.class").status);

        // The content type comes from the _mimeType parameter.
        Http logo = request("html.resource?_Instance=demo&_fileName=smedia/jPALIO_logo.png&_mimeType=image/png");
        assertEquals(200, logo.status);
        assertTrue(logo.header("Content-Type").startsWith("image/png"));
        Http missing = request("html.resource?_Instance=demo&_fileName=smedia/nope.png");
        assertEquals(404, missing.status);
        // A missing resource gets 404 with an error text in the body.
        assertTrue(missing.body().contains("BRAK ZASOBU"));
    }

    @Test
    public void staticFiles() throws Exception {
        Http css = request("static/css/a.css");
        assertEquals(200, css.status);
        assertEquals("body{}", css.body());
        assertTrue(css.header("Content-Type").startsWith("text/css"));
        assertEquals(304, request("static/css/a.css", "If-Modified-Since", css.header("Last-Modified")).status);
        assertEquals(404, request("static/css/b.css").status);
        // Served by FileServlet from the basePath directory written in start.
        assertEquals("from basePath", request("files/b.txt").body());
    }

    /**
     * Appends the checksum the server expects: the Java hashCode of the query followed by a fixed
     * number, which can be negative. The query must match what is sent character for character.
     */
    private static String checksummed(String servlet, String query) {
        return servlet + query + "&_CheckSum=" + (query + "8023123").hashCode();
    }

    /**
     * Goes through Http, so headers can be added and redirects are not followed.
     */
    private static Http request(String path, String... headers) throws Exception {
        return Http.request(server, path, headers);
    }
}
