/*
 * Tests the itext, xls, imager and mapper modules by running script pages on a demo instance and
 * parsing what comes back with the same libraries on the test side: PdfReader for PDFs, POI for
 * workbooks and ImageIO for images. Setup writes a solid red 40x20 PNG and a one-page PDF into a
 * temporary directory, and scripts load them by absolute path with $disk.read. Pages that return
 * bytes are flagged binary in P_PAGES before the first request. Images that a page only links to
 * are then fetched from their html.imgbuff address. All tests share one server and only read the
 * two input files.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import palio.WebappServer;

/**
 * Modules itext (PDF), xls (workbooks), imager and mapper (images) through pages of the demo
 * instance; the files the pages read lie in a temporary directory.
 */
public class DocumentModulesTest {

    private static WebappServer server;
    /**
     * Absolute paths of the input files written in start. They are spliced into script strings as
     * literals.
     */
    private static String png;
    private static String pdf;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
        File dir = Files.createTempDirectory("palio-docs").toFile();
        // Every pixel is set to opaque red. Any pixel sampled from a resized or thumbnailed copy
        // can then be compared with that one value.
        BufferedImage red = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++)
                red.setRGB(x, y, 0xffff0000);
        png = new File(dir, "a.png").getPath();
        ImageIO.write(red, "png", new File(png));
        pdf = new File(dir, "other.pdf").getPath();
        // A separate one-page PDF holding "OTHER PAGE". It is appended by addDocument and merged
        // by mergePDFs.
        Document other = new Document();
        PdfWriter.getInstance(other, new FileOutputStream(pdf));
        other.open();
        other.add(new Paragraph("OTHER PAGE"));
        other.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The page's output as bytes; a binary page when binary. */
    private static byte[] run(String body, boolean binary) throws Exception {
        // page stores the body as a page and returns its address, which ends in _P= followed by
        // the page id. The regex strips everything up to and including _P= to get that id for the
        // update.
        String page = WebappServer.page(body);
        // The flag is written before fetch makes the first request for the page.
        if (binary)
            WebappServer.sql("update P_PAGES set IS_BINARY = 'Y' where ID = ?", Long.valueOf(page.replaceAll(".*_P=", "")));
        return fetch(page);
    }

    private static byte[] fetch(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        // Any status other than 200 fails, with the path as the message.
        assertEquals(path, 200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the body in 8 KiB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String text(String body) throws Exception {
        // Text pages are decoded as UTF-8.
        return new String(run(body, false), "UTF-8");
    }

    /** The image behind the first html.imgbuff address of the html. */
    private static BufferedImage buffered(String html) throws Exception {
        // Captures the address relative to /palio/ up to the closing quote of the attribute.
        Matcher m = Pattern.compile("/palio/(html\\.imgbuff\\?[^\"]+)").matcher(html);
        assertTrue(html, m.find());
        // The &amp; escaping used inside the attribute is turned back into & before the address is
        // requested.
        return ImageIO.read(new ByteArrayInputStream(fetch(m.group(1).replace("&amp;", "&"))));
    }

    @Test
    public void pdfIsBuiltFromParagraphsTablesListsImagesBarcodesAndOtherDocuments() throws Exception {
        // One script builds the whole document. It creates and opens the document, sets metadata,
        // header and footer, then adds content. addDocument appends the page of the other PDF, and
        // closeDocument returns the bytes that writeBinary sends.
        byte[] bytes = run("$itext.createDocument(\"A4\", true)$itext.openDocument()$itext.setMetaData(\"me\", \"Report\")"
                + "$itext.setHeader(1, {$itext.addText(\"HEAD\")})$itext.setFooter(1, {$itext.addText(\"FOOT\")})"
                + "$itext.addParagraph(\"Hello PDF\")$itext.addTable(2, 1, {$itext.addTableCell(\"c1\")$itext.addTableCell(\"c2\")})"
                + "$itext.addList(\"-\", 10, null, [\"item1\", \"item2\"])$itext.addImage($disk.read(\"" + png + "\"), null)"
                + "$itext.addTemplate(100, 100, $itext.createBarcode(\"12345\", \"CODE128\"))"
                + "$itext.addDocument($disk.read(\"" + pdf + "\"))$page.writeBinary($itext.closeDocument())", true);
        PdfReader reader = new PdfReader(bytes);
        // Everything added fits on the first page. The other PDF supplies the second.
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("Report", reader.getInfo().get("Title"));
        // In a content stream, shown text appears as a PDF string literal in parentheses, so each
        // piece of text is looked for together with its brackets.
        String first = content(reader, 1);
        for (String text : new String[] {"(HEAD)", "(Hello PDF)", "(c1)", "(c2)", "(-)", "(item1)", "(item2)", "(12345)", "(FOOT)"})
            assertTrue(first, first.contains(text));
        // "/img1 Do" is the operator that draws the image XObject named img1.
        assertTrue(first, first.contains("/img1 Do"));
        assertTrue(content(reader, 2).contains("(OTHER PAGE)"));

        // mergePDFs joins the documents page after page
        byte[] merged = run("$setParam(\"@l\", $util.emptyList())$util.add($@l, $disk.read(\"" + pdf + "\"))"
                + "$util.add($@l, $disk.read(\"" + pdf + "\"))$page.writeBinary($itext.mergePDFs($@l))", true);
        // The list holds the same one-page PDF twice. Joining the documents page after page gives
        // two pages.
        assertEquals(2, new PdfReader(merged).getNumberOfPages());
    }

    /** The content of a page with the content of its XObjects (images, templates, pages of other documents). */
    private static String content(PdfReader reader, int page) throws Exception {
        // ISO-8859-1 maps each byte to one character, so binary streams become strings without
        // loss and literals can be matched as plain text.
        StringBuilder text = new StringBuilder(new String(reader.getPageContent(page), "ISO-8859-1"));
        // Text drawn through XObjects, such as the barcode template and the imported page, is
        // absent from the page stream itself. Each XObject in the page's resources has its stream
        // bytes appended.
        PdfDictionary objects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        for (Object key : objects.getKeys()) {
            PRStream stream = (PRStream) PdfReader.getPdfObject(objects.get((PdfName) key));
            text.append(new String(PdfReader.getStreamBytes(stream), "ISO-8859-1"));
        }
        return text.toString();
    }

    @Test
    public void namedPageSizeTakesABackgroundColour() throws Exception {
        // The third argument [255, 0, 0] asks for a background colour. A height of 842 points is
        // A4 upright.
        PdfReader red = new PdfReader(run("$itext.createDocument(\"A4\", true, [255, 0, 0])$itext.openDocument()"
                + "$itext.addParagraph(\"red\")$page.writeBinary($itext.closeDocument())", true));
        assertEquals(842f, red.getPageSizeWithRotation(1).getHeight(), 0.1f);
        // "1 0 0 rg" sets the fill colour with components from 0 to 1, which here is full red. It
        // shows that a red background was painted.
        assertTrue(new String(red.getPageContent(1), "ISO-8859-1").contains("1 0 0 rg"));

        // With "LANDSCAPE" and a #rrggbb colour, A5 comes out 595 points wide and 420 high.
        PdfReader landscape = new PdfReader(run("$itext.createDocument(\"A5\", \"LANDSCAPE\", \"#00ff00\")$itext.openDocument()"
                + "$itext.addParagraph(\"green\")$page.writeBinary($itext.closeDocument())", true));
        assertEquals(595f, landscape.getPageSizeWithRotation(1).getWidth(), 0.1f);
        assertEquals(420f, landscape.getPageSizeWithRotation(1).getHeight(), 0.1f);
        // the constants of iText stay as they are: a later plain A4 has no background
        PdfReader plain = new PdfReader(run("$itext.createDocument(\"A4\", true)$itext.openDocument()"
                + "$itext.addParagraph(\"plain\")$page.writeBinary($itext.closeDocument())", true));
        // This run comes after the coloured ones. If the background had stuck to the shared A4
        // size, the red fill would appear here too.
        assertTrue(!new String(plain.getPageContent(1), "ISO-8859-1").contains("1 0 0 rg"));
    }

    @Test
    public void workbooksAreWrittenWithStylesInBothFormatsAndReadBack() throws Exception {
        // Style "h" is defined by the block of setters and then referenced by name. setRowValues
        // takes sheet, row, values and an optional style. setCellFormula takes sheet, row, column
        // and formula, so "B2*2" lands in row 2, column 1.
        byte[] xlsx = run("$xls.setWorkbookXlsx()$xls.createStyle(\"h\", {$xls.setAlign(\"center\")"
                + "$xls.setFont(\"Arial\", 12, \"#ff0000\", true, false, false)$xls.setBackgroundColor(\"yellow\")$xls.setBorderBottom(\"thin\")})"
                + "$xls.setRowValues(0, 0, [\"Name\", \"Qty\"], \"h\")$xls.setRowValues(0, 1, [\"a\", 2])"
                + "$xls.setCellFormula(0, 2, 1, \"B2*2\")$xls.setSheetName(0, \"S\")$page.writeBinary($xls.getWorkbookBytes())", true);
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xlsx));
        // setWorkbookXlsx yields the OOXML format, which POI opens as an XSSFWorkbook.
        assertTrue(workbook instanceof XSSFWorkbook);
        Sheet sheet = workbook.getSheet("S");
        CellStyle style = sheet.getRow(0).getCell(1).getCellStyle();
        assertEquals("Qty", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals(HorizontalAlignment.CENTER, style.getAlignmentEnum());
        // The background colour is written as a solid fill whose foreground is the yellow index.
        assertEquals(FillPatternType.SOLID_FOREGROUND, style.getFillPatternEnum());
        assertEquals(IndexedColors.YELLOW.getIndex(), style.getFillForegroundColor());
        assertTrue(workbook.getFontAt(style.getFontIndex()).getBold());
        // The 2 from the script is stored as a number, not as text.
        assertEquals(2.0, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
        assertEquals("B2*2", sheet.getRow(2).getCell(1).getCellFormula());

        // This run uses the legacy xls format instead.
        byte[] xls = run("$xls.setWorkbookXls()$xls.createStyle(\"g\", {$xls.setBackgroundColor(\"#00ff00\")})"
                + "$xls.setCellValue(0, 0, 0, \"x\", \"g\")$page.writeBinary($xls.getWorkbookBytes())", true);
        Cell cell = WorkbookFactory.create(new ByteArrayInputStream(xls)).getSheetAt(0).getRow(0).getCell(0);
        assertEquals("x", cell.getStringCellValue());
        // The colour #00ff00 is asserted to come out as POI's BRIGHT_GREEN palette index.
        assertEquals(IndexedColors.BRIGHT_GREEN.getIndex(), cell.getCellStyle().getFillForegroundColor());

        // a file is read by rows, cells and as CSV
        File file = File.createTempFile("palio", ".xlsx");
        // The xlsx bytes from above are saved to a file so that setWorkbook can read them by path.
        Files.write(file.toPath(), xlsx);
        // getAllRows yields rows 0 to 2. Row 2 holds only the formula, and it prints "[|]". The
        // numeric cell prints 2.0 inside a row but 2 through getNumericCellValue(sheet, row,
        // column).
        String read = text("$xls.setWorkbook(\"" + file.getPath() + "\")$for(\"r\", $xls.getAllRows(0), {[$r[0]|$r[1]]})"
                + " $xls.getSheetNames() $xls.getStringCellValue(0, 1, 0) $xls.getNumericCellValue(0, 1, 1)");
        assertEquals("[Name|Qty][a|2.0][|] [S] a 2", read.trim());
        // The workbook does not carry over between requests. Without setWorkbook in this request
        // the call fails, and $try prints the error's message.
        assertEquals("Workbook is not set. You must invoke 'setWorkbook' method first",
                text("$try({$xls.getSheetNames()}, {$error.getMessage()})").trim());
    }

    @Test
    public void rowsAndCsvKeepEachCellInItsColumn() throws Exception {
        // Row 1 has no cell at column 0, which leaves a gap before "c".
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("a");
        sheet.getRow(0).createCell(1).setCellValue("b");
        sheet.createRow(1).createCell(1).setCellValue("c");
        File file = File.createTempFile("palio", ".xlsx");
        FileOutputStream out = new FileOutputStream(file);
        workbook.write(out);
        out.close();
        // getWorkbookCSV(sheet, separator) writes an empty field for the missing cell, so "c"
        // stays in the second column. Rows are joined by "\n".
        assertEquals("a;b\n;c", text("$xls.setWorkbook(\"" + file.getPath() + "\")$xls.getWorkbookCSV(0, \";\")"));
        // a row has one value a cell, up to its last cell
        assertEquals("2 2", text("$xls.setWorkbook(\"" + file.getPath() + "\")$java.lang.reflect.Array.getLength($xls.getRow(0, 0))"
                + " $java.lang.reflect.Array.getLength($xls.getRow(0, 1))"));
    }

    /**
     * Sizes print as "[width, height]". The 40x20 source resized to width 20 with a null height
     * keeps its aspect ratio and becomes 20x10. A thumbnail with false fits inside 10x10 and
     * becomes 10x5. Blur and sharpen keep 40x20.
     */
    @Test
    public void imagesAreResizedAndServedThroughTheBuffer() throws Exception {
        String html = text("$setParam(\"@i\", $imager.createImage($disk.read(\"" + png + "\"), \"png\"))"
                + "$imager.imageSize($imager.resize($@i, 20, null)) $imager.imageSize($imager.thumbnail($@i, 10, 10, false))"
                + " $imager.imageSize($imager.blur($imager.sharpen($@i)))"
                + " $imager.imageURL($imager.thumbnail($@i, 10, 10, true), \"t.png\")");
        assertTrue(html, html.startsWith("[20, 10] [10, 5] [40, 20] "));
        // The thumbnail made with true is served through imageURL. It comes back as a full 10x10
        // square.
        BufferedImage thumbnail = buffered(html);
        assertEquals(10, thumbnail.getWidth());
        assertEquals(10, thumbnail.getHeight());
        // The centre pixel stays opaque red.
        assertEquals(0xffff0000, thumbnail.getRGB(5, 5));
    }

    @Test
    public void navigationMapHasAnImageAndAreasOfItsRegions() throws Exception {
        // The regions are paths of M and L points. The first region has link u1, a red colour and
        // title Ta. The second has no link and gives its colour as the fifth argument.
        // distance(0.0, 0.0, 0.0, 1.0) takes two points one degree apart on the Earth and prints
        // 111.3.
        String html = text("$mapper.createNavMap(\"m\", 100, \"#ffffff\", \"#000000\", true, {"
                + "$mapper.addRegion(\"A\", \"u1\", \"M 10 10 L 60 10 L 60 40\", \"#ff0000\", null, \"Ta\")"
                + "$mapper.addRegion(null, null, \"M 0 50 L 20 50 L 20 70\", null, \"#00ff00\", null)})"
                + " $mapper.distance(0.0, 0.0, 0.0, 1.0)");
        // Each area's coords are the points of its path. A region without a link gets nohref and
        // an empty alt.
        assertTrue(html, html.contains(" usemap=\"#m\"/><map name=\"m\" id=\"m\">"
                + "<area shape=\"poly\" coords=\"10,10,60,10,60,40\" href=\"u1\" alt=\"Ta\" title=\"Ta\"/>"
                + "<area shape=\"poly\" coords=\"0,50,20,50,20,70\" nohref=\"nohref\" alt=\"\"/></map> 111.3"));
        BufferedImage map = buffered(html);
        // The width is the 100 asked for. For these regions the height comes out as 71.
        assertArrayEquals(new int[] {100, 71}, new int[] {map.getWidth(), map.getHeight()});
        // Point (55, 15) lies inside the first triangle. At y = 15 its edge from (10,10) to
        // (60,40) is at about x = 18.3, so the triangle spans about 18.3 to 60 there, and the
        // pixel is filled red.
        assertEquals(0xffff0000, map.getRGB(55, 15));
        // Point (90, 30) lies outside both regions, so it keeps the white background.
        assertEquals(0xffffffff, map.getRGB(90, 30));
        // Colour names are rejected, and only the #rrggbb form is accepted.
        assertEquals("Unrecognized colour (use #rrggbb): red", text("$try({$mapper.createMap(\"x\", 10, \"red\", null, false,"
                + " {$mapper.addRegion(null, null, \"M 0 0 L 5 5\", null, null, null)})}, {$error.getMessage()})").trim());
    }
}
