package palio.modules.itext;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.Palio;

/**
 * The PDF document the itext module builds (one per request, module data "itext.ITextDocument"),
 * over iText 2.1.7.
 * <p>Content is nested: paragraphs, tables, table cells, lists, list items and the page header
 * and footer are opened by a start* call and closed by the matching stop* call, and whatever is
 * added in between (text, images, nested blocks) goes into the innermost open block; outside any
 * block it goes straight into the document. While a block is open, the text the page code prints
 * (the current writer's output) is taken as text of that block. Font and text background set by
 * setFont/setTextBackground apply to the innermost open block (the document outside any block)
 * and are inherited by blocks opened inside it.
 * <p>The "extra" arrays, each entry optional (null or missing keeps iText's default):
 * <ul>
 * <li>paragraph and list item: {leading, spacingBefore, spacingAfter};
 * <li>table: {widthPercentage, spacingBefore, spacingAfter};
 * <li>table cell: {border, borderWidth, colspan, horizontalAlignment, verticalAlignment,
 * backgroundColor, padding}, border being the sum of TOP=1, BOTTOM=2, LEFT=4, RIGHT=8;
 * <li>list: {indentationLeft, indentationRight};
 * <li>image: {alignment, width, height, absoluteX, absoluteY}, alignment being names of
 * com.lowagie.text.Image constants joined by '|' (e.g. "RIGHT|TEXTWRAP") or their int value;
 * with width and height the image is scaled to them, with one of them proportionally; with an
 * absolute position it is placed there on the current page;
 * <li>barcode bars: {barHeight, x (narrowest bar width), color}; barcode text: {size (0 = no
 * text), baseline, color}.
 * </ul>
 * Alignments are iText's: LEFT=0, CENTER=1, RIGHT=2, JUSTIFIED=3 (vertical: TOP=4, MIDDLE=5,
 * BOTTOM=6). Font styles: NORMAL=0, BOLD=1, ITALIC=2, UNDERLINE=4, STRIKETHRU=8. Colours: see
 * {@link #extractColor(Object)}. Lengths are in points (1/72 inch).
 */
public class ITextDocument {

	private static final String LOG_NAME = "itext";
	private static final float LEADING_FACTOR = 1.5f;

	private final Instance instance;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Document document;
	private final PdfWriter writer;

	/** Open blocks, innermost first; the document level is always the last one. */
	private LinkedList<Level> levels = new LinkedList<Level>();

	private String defaultEncoding = BaseFont.CP1250;
	private boolean fontEmbedding = false;
	private Font defaultFont;

	private PdfPTable lastTable;
	private Section header;
	private Section footer;

	private String logService;
	private String logId;

	private boolean opened;
	private byte[] content;

	public ITextDocument(Instance instance, Rectangle pageSize) throws DocumentException {
		this(instance, pageSize, null);
	}

	/**
	 * @param exportType the output format; only "PDF" (any case, or null) is supported.
	 */
	public ITextDocument(Instance instance, Rectangle pageSize, String exportType) throws DocumentException {
		if (exportType != null && !"PDF".equalsIgnoreCase(exportType.trim()))
			throw new DocumentException("Unsupported export type: " + exportType + " (only PDF is supported)");
		this.instance = instance;
		this.document = new Document(pageSize);
		this.writer = PdfWriter.getInstance(document, output);
		this.writer.setPageEvent(new PageEvents());
		levels.addFirst(new DocumentLevel());
	}

	// ----------------------------------------------------------------- colours, merging

	/**
	 * Turns a colour description into a Color: a Color; an array or list of three numbers 0..255
	 * (red, green, blue; numbers may be given as text); a text "#rrggbb" or "r,g,b". Null gives
	 * null; anything else is an IllegalArgumentException.
	 */
	public static Color extractColor(Object color) {
		if (color == null)
			return null;
		if (color instanceof Color)
			return (Color) color;
		if (color instanceof List)
			color = ((List) color).toArray();
		if (color instanceof Object[]) {
			Object[] rgb = (Object[]) color;
			if (rgb.length < 3)
				throw new IllegalArgumentException("A colour needs three components (red, green, blue)");
			return new Color(toInt(rgb[0]), toInt(rgb[1]), toInt(rgb[2]));
		}
		if (color instanceof String) {
			String text = ((String) color).trim();
			if (text.startsWith("#") && text.length() == 7)
				return new Color(Integer.parseInt(text.substring(1), 16));
			if (text.indexOf(',') >= 0)
				return extractColor(text.split(","));
		}
		throw new IllegalArgumentException("Not a colour: " + color);
	}

	/**
	 * Joins the given PDF documents, page after page, into one.
	 */
	public static byte[] mergePDFs(LinkedList<byte[]> pdfs) throws PalioException {
		if (pdfs == null || pdfs.isEmpty())
			throw new PalioException("No documents to merge");
		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		Document target = new Document();
		try {
			PdfCopy copy = new PdfCopy(target, merged);
			target.open();
			for (byte[] pdf : pdfs) {
				PdfReader reader = new PdfReader(pdf);
				for (int page = 1; page <= reader.getNumberOfPages(); page++)
					copy.addPage(copy.getImportedPage(reader, page));
				copy.freeReader(reader);
			}
			target.close();
		} catch (DocumentException e) {
			throw new PalioException("Cannot merge PDF documents", e);
		} catch (IOException e) {
			throw new PalioException("Cannot merge PDF documents", e);
		}
		return merged.toByteArray();
	}

	// ----------------------------------------------------------------- life cycle

	/**
	 * Logs the document's events (opening, finished pages, closing) to the "itext" log, marked
	 * with the service and operation id; a null or empty service turns logging off.
	 */
	public void logEvents(String service, String id) {
		if (service == null || service.length() == 0) {
			logService = null;
			logId = null;
		} else {
			logService = service;
			logId = id;
		}
	}

	public void open() {
		if (!document.isOpen()) {
			document.open();
			opened = true;
			log("opened, page size " + document.getPageSize().getWidth() + "x" + document.getPageSize().getHeight());
		}
	}

	/**
	 * Closes the document and returns the PDF. Further calls return the same bytes.
	 */
	public byte[] close() {
		if (content == null) {
			if (!document.isOpen())
				throw new IllegalStateException("The document has not been opened");
			document.close();
			content = output.toByteArray();
			log("closed, " + content.length + " bytes");
		}
		return content;
	}

	public void newPage() throws PalioException, DocumentException {
		if (!document.isOpen())
			throw new PalioException("The document is not open");
		flushOutput();
		document.newPage();
	}

	/**
	 * Number of the current page, from 1; 0 before the document is opened.
	 */
	public Long getPageNumber() {
		return Long.valueOf(opened ? writer.getPageNumber() : 0);
	}

	// ----------------------------------------------------------------- settings

	/**
	 * Sets the margins of the pages begun from now on; null keeps a margin as it is. With mirror
	 * true the left and right margins swap on even pages.
	 */
	public void setMargins(Long left, Long right, Long top, Long bottom, Boolean mirror) {
		document.setMargins(
				left != null ? left.floatValue() : document.leftMargin(),
				right != null ? right.floatValue() : document.rightMargin(),
				top != null ? top.floatValue() : document.topMargin(),
				bottom != null ? bottom.floatValue() : document.bottomMargin());
		if (mirror != null)
			document.setMarginMirroring(mirror.booleanValue());
	}

	public void setMetaData(String author, String title, String subject, String keywords) {
		if (author != null)
			document.addAuthor(author);
		if (title != null)
			document.addTitle(title);
		if (subject != null)
			document.addSubject(subject);
		if (keywords != null)
			document.addKeywords(keywords);
	}

	/**
	 * Sets the font of the innermost open block.
	 *
	 * @param fontName a built-in font ("Helvetica", "Times-Bold", ...) or the path of a font file
	 *        (.ttf, .otf, .afm); a leading '*' asks for embedding even when the document's
	 *        font embedding is off; null means Helvetica
	 * @param encoding null for the default encoding
	 * @param embedding null for the document's font embedding setting
	 * @param fontSize null or 0 for the default size (12)
	 * @param fontStyle null for NORMAL
	 * @param fontColor null for black
	 */
	public void setFont(String fontName, String encoding, Boolean embedding, Long fontSize, Long fontStyle,
			Object[] fontColor) throws DocumentException, IOException {
		String name = fontName != null ? fontName : BaseFont.HELVETICA;
		boolean embedded = embedding != null ? embedding.booleanValue() : fontEmbedding;
		if (name.startsWith("*")) {
			name = name.substring(1);
			embedded = true;
		}
		BaseFont baseFont = BaseFont.createFont(name, encoding != null ? encoding : defaultEncoding, embedded);
		float size = fontSize == null || fontSize.longValue() == 0 ? Font.UNDEFINED : fontSize.floatValue();
		levels.getFirst().font = new Font(baseFont, size, fontStyle != null ? fontStyle.intValue() : Font.NORMAL,
				extractColor(fontColor));
	}

	/**
	 * Sets the encoding of fonts set without one, and of the default font (Helvetica, 12 pt).
	 * The initial encoding is Cp1250.
	 */
	public void setDefaultEncoding(String encoding) {
		defaultEncoding = encoding;
		defaultFont = null;
	}

	public String getDefaultFontEncoding() {
		return defaultEncoding;
	}

	/**
	 * Whether fonts set without an explicit embedding are embedded (initially false).
	 */
	public void setFontEmbedding(Boolean fontEmbedded) {
		fontEmbedding = fontEmbedded != null && fontEmbedded.booleanValue();
	}

	public Boolean getFontEmbedding() {
		return Boolean.valueOf(fontEmbedding);
	}

	/**
	 * Sets the background colour of the text of the innermost open block; null removes it.
	 */
	public void setTextBackground(Object[] color) {
		levels.getFirst().background = extractColor(color);
	}

	/**
	 * Whether the innermost open table goes to the next page as a whole when it does not fit on
	 * the current one.
	 */
	public void setTableKeepTogether(Boolean keepInOnePage) throws PalioException, DocumentException {
		getTableLevel("setTableKeepTogether").table.setKeepTogether(keepInOnePage != null && keepInOnePage.booleanValue());
	}

	/**
	 * Makes the viewer show the print dialog when the document is opened.
	 */
	public void addPrintDialog() {
		writer.setOpenAction(new PdfAction(PdfAction.PRINTDIALOG));
	}

	/**
	 * Whether images keep their order with the text (instead of being moved to where they fit).
	 */
	public void setStrictImageSequence(Boolean strict) {
		writer.setStrictImageSequence(strict.booleanValue());
	}

	// ----------------------------------------------------------------- paragraphs and text

	public void startParagraph(Long alignment, Object[] extraParams) throws DocumentException, PalioException {
		flushOutput();
		Paragraph paragraph = new Paragraph(defaultLeading());
		setParagraphParams(paragraph, alignment, extraParams);
		enter(new ParagraphLevel(paragraph));
	}

	public void stopParagraph() throws DocumentException, PalioException {
		ParagraphLevel level = (ParagraphLevel) leave(ParagraphLevel.class, "stopParagraph");
		levels.getFirst().addElement(level.paragraph);
	}

	/**
	 * Adds text to the innermost open block: to a paragraph, cell or list item as a piece of it,
	 * to a list as a new item, to a table as a new cell, to the document as running text.
	 *
	 * @param rise the text's shift up from the baseline (down if negative), or null
	 */
	public void addText(String text, Long rise) throws DocumentException, PalioException {
		flushOutput();
		if (text == null || text.length() == 0)
			return;
		Chunk chunk = newChunk(text);
		if (rise != null)
			chunk.setTextRise(rise.floatValue());
		levels.getFirst().addChunk(chunk);
	}

	/**
	 * Writes text at a position of the current page with the current font.
	 *
	 * @param transformMatrix null, or {a, b, c, d} of the text matrix (rotation, scaling, skew);
	 *        posX and posY complete it
	 */
	public void addText(Long posX, Long posY, Object[] transformMatrix, String text) {
		if (text == null)
			return;
		PdfContentByte cb = beginText();
		if (transformMatrix == null)
			cb.setTextMatrix(posX.floatValue(), posY.floatValue());
		else
			cb.setTextMatrix(toFloat(transformMatrix[0]), toFloat(transformMatrix[1]), toFloat(transformMatrix[2]),
					toFloat(transformMatrix[3]), posX.floatValue(), posY.floatValue());
		cb.showText(text);
		endText(cb);
	}

	/**
	 * Writes text at a position of the current page, aligned to it (0 left, 1 center, 2 right)
	 * and rotated by the given degrees.
	 */
	public void addTextAligned(Long posX, Long posY, String text, long alignment, long rotation, boolean kerned) {
		if (text == null)
			return;
		PdfContentByte cb = beginText();
		if (kerned)
			cb.showTextAlignedKerned((int) alignment, text, posX.floatValue(), posY.floatValue(), rotation);
		else
			cb.showTextAligned((int) alignment, text, posX.floatValue(), posY.floatValue(), rotation);
		endText(cb);
	}

	// ----------------------------------------------------------------- tables

	public void startTable(Long columns, Long alignment, Object[] extraParams) throws DocumentException, PalioException {
		flushOutput();
		PdfPTable table = new PdfPTable(columns.intValue());
		if (alignment != null)
			table.setHorizontalAlignment(alignment.intValue());
		if (param(extraParams, 0) != null)
			table.setWidthPercentage(toFloat(param(extraParams, 0)));
		if (param(extraParams, 1) != null)
			table.setSpacingBefore(toFloat(param(extraParams, 1)));
		if (param(extraParams, 2) != null)
			table.setSpacingAfter(toFloat(param(extraParams, 2)));
		enter(new TableLevel(table));
	}

	public void stopTable() throws DocumentException, PalioException {
		TableLevel level = (TableLevel) leave(TableLevel.class, "stopTable");
		level.table.completeRow();
		lastTable = level.table;
		levels.getFirst().addElement(level.table);
	}

	/**
	 * Sets the relative widths of the columns of the innermost open table, e.g. {1, 2, 1}.
	 */
	public void setColumnWidths(Object[] widths) throws DocumentException, PalioException {
		float[] relativeWidths = new float[widths.length];
		for (int i = 0; i < widths.length; i++)
			relativeWidths[i] = toFloat(widths[i]);
		getTableLevel("setColumnWidths").table.setWidths(relativeWidths);
	}

	/**
	 * Height of the rows of the innermost open table (or, outside tables, of the table last
	 * closed) at its width on the page.
	 */
	public Long getTableTotalHeight() throws PalioException, DocumentException {
		PdfPTable table = levels.getFirst() instanceof TableLevel ? ((TableLevel) levels.getFirst()).table : lastTable;
		if (table == null)
			throw new PalioException("getTableTotalHeight: there is no table");
		if (table.getTotalWidth() <= 0)
			table.setTotalWidth((document.right() - document.left()) * table.getWidthPercentage() / 100);
		return Long.valueOf(Math.round(table.calculateHeights(true)));
	}

	public void startTableCell(Object[] params) throws PalioException {
		flushOutputOrFail();
		getTableLevel("startTableCell");
		enter(new CellLevel(newCell(params), params));
	}

	public void stopTableCell() throws PalioException {
		CellLevel level = (CellLevel) leave(CellLevel.class, "stopTableCell");
		level.finishText();
		((TableLevel) levels.getFirst()).table.addCell(level.cell);
	}

	/**
	 * Adds a cell holding the text to the innermost open table.
	 */
	public void addTableCell(Object[] params, String text) throws PalioException {
		flushOutputOrFail();
		TableLevel table = getTableLevel("addTableCell");
		CellLevel cell = new CellLevel(newCell(params), params);
		cell.font = table.font;
		cell.background = table.background;
		if (text != null && text.length() > 0)
			cell.addChunk(newChunk(text, cell));
		cell.finishText();
		table.table.addCell(cell.cell);
	}

	/**
	 * Adds one cell per value (its text, empty for null) to the innermost open table.
	 */
	public void addTableRow(Object[] extraParams, Object[] values) throws PalioException {
		for (Object value : values)
			addTableCell(extraParams, value != null ? value.toString() : null);
	}

	// ----------------------------------------------------------------- lists

	/**
	 * Opens a list. The symbol "1" numbers the items, "a" or "A" letters them, any other text is
	 * the bullet (null: iText's "- ").
	 *
	 * @param indent the space kept for the symbol; null fits it to the symbol
	 */
	public void startList(String symbol, Long indent, Object[] extraParams) throws DocumentException, PalioException {
		flushOutput();
		com.lowagie.text.List list;
		if ("1".equals(symbol)) {
			list = new com.lowagie.text.List(com.lowagie.text.List.ORDERED);
			// Numbers and letters take the font of the list symbol.
			list.setListSymbol(newChunk(""));
		} else if ("a".equals(symbol) || "A".equals(symbol)) {
			list = new com.lowagie.text.List(com.lowagie.text.List.ORDERED, com.lowagie.text.List.ALPHABETICAL);
			list.setLowercase("a".equals(symbol));
			list.setListSymbol(newChunk(""));
		} else {
			list = new com.lowagie.text.List(com.lowagie.text.List.UNORDERED);
			if (symbol != null)
				list.setListSymbol(newChunk(symbol));
		}
		if (indent != null)
			list.setSymbolIndent(indent.floatValue());
		else
			list.setAutoindent(true);
		if (param(extraParams, 0) != null)
			list.setIndentationLeft(toFloat(param(extraParams, 0)));
		if (param(extraParams, 1) != null)
			list.setIndentationRight(toFloat(param(extraParams, 1)));
		enter(new ListLevel(list));
	}

	public void stopList() throws DocumentException, PalioException {
		ListLevel level = (ListLevel) leave(ListLevel.class, "stopList");
		levels.getFirst().addElement(level.list);
	}

	public void startListItem(Long alignment, Object[] params) throws PalioException {
		flushOutputOrFail();
		if (!(levels.getFirst() instanceof ListLevel))
			throw new PalioException("startListItem: there is no open list");
		ListItem item = new ListItem(defaultLeading());
		setParagraphParams(item, alignment, params);
		enter(new ListItemLevel(item));
	}

	public void stopListItem() throws PalioException {
		ListItemLevel level = (ListItemLevel) leave(ListItemLevel.class, "stopListItem");
		((ListLevel) levels.getFirst()).list.add(level.paragraph);
	}

	public void addListItem(Long alignment, Object[] params, String text) throws PalioException {
		startListItem(alignment, params);
		try {
			addText(text, null);
		} catch (DocumentException e) {
			throw new PalioException(e);
		}
		stopListItem();
	}

	// ----------------------------------------------------------------- header and footer

	/**
	 * Opens the page header: a table of the given number of columns across the page, filled by
	 * the cells added until stopHeader.
	 */
	public void startHeader(Long columns) throws PalioException {
		flushOutputOrFail();
		enter(new SectionLevel(newSectionTable(columns), true));
	}

	/**
	 * Closes the page header. It is drawn in the top margin of every page finished from now on;
	 * when code is given, it is run again for each page (so it can show the page number).
	 */
	public void stopHeader(Long columns, PalioCode code) throws PalioException {
		header = stopSection(true, columns, code);
	}

	public void startFooter(Long columns) throws PalioException {
		flushOutputOrFail();
		enter(new SectionLevel(newSectionTable(columns), false));
	}

	/**
	 * Closes the page footer, drawn in the bottom margin of every page finished from now on, like
	 * the header.
	 */
	public void stopFooter(Long columns, PalioCode code) throws PalioException {
		footer = stopSection(false, columns, code);
	}

	private Section stopSection(boolean isHeader, Long columns, PalioCode code) throws PalioException {
		String method = isHeader ? "stopHeader" : "stopFooter";
		Level open = levels.getFirst();
		if (open instanceof SectionLevel && ((SectionLevel) open).isHeader != isHeader)
			throw new PalioException(method + " does not match the open block (" + open.getName() + ")");
		SectionLevel level = (SectionLevel) leave(SectionLevel.class, method);
		level.table.completeRow();
		return new Section(columns, code, level.table, isHeader);
	}

	private PdfPTable newSectionTable(Long columns) {
		PdfPTable table = new PdfPTable(columns.intValue());
		table.setWidthPercentage(100);
		return table;
	}

	// ----------------------------------------------------------------- images, barcodes, templates

	public void addImage(Image image, Object[] extraParams) throws DocumentException, IOException,
			NoSuchFieldException, PalioException {
		flushOutput();
		Object alignment = param(extraParams, 0);
		if (alignment instanceof Number) {
			image.setAlignment(((Number) alignment).intValue());
		} else if (alignment != null) {
			int value = 0;
			StringTokenizer names = new StringTokenizer(alignment.toString(), "|, ");
			while (names.hasMoreTokens()) {
				String name = names.nextToken().toUpperCase(Locale.ENGLISH);
				try {
					value |= Image.class.getField(name).getInt(null);
				} catch (IllegalAccessException e) {
					throw new NoSuchFieldException(name);
				}
			}
			image.setAlignment(value);
		}
		Object width = param(extraParams, 1);
		Object height = param(extraParams, 2);
		if (width != null && height != null)
			image.scaleAbsolute(toFloat(width), toFloat(height));
		else if (width != null)
			image.scalePercent(100 * toFloat(width) / image.getWidth());
		else if (height != null)
			image.scalePercent(100 * toFloat(height) / image.getHeight());
		Object x = param(extraParams, 3);
		Object y = param(extraParams, 4);
		if (x != null && y != null) {
			image.setAbsolutePosition(toFloat(x), toFloat(y));
			document.add(image);
		} else {
			levels.getFirst().addElement(image);
		}
	}

	/**
	 * Draws a barcode into a template to be placed with addTemplate. Formats: CODE128 (or 128),
	 * CODE39 (or 39), EAN13, EAN8, UPCA, UPCE, INTER25, CODABAR, POSTNET, PLANET.
	 */
	public Object createBarcodeTemplate(String code, String format, Object[] barDefinitions,
			Object[] textDefinitions) throws PalioException {
		String type = format.trim().toUpperCase(Locale.ENGLISH);
		Barcode barcode;
		if ("CODE128".equals(type) || "128".equals(type)) {
			barcode = new Barcode128();
		} else if ("CODE39".equals(type) || "39".equals(type)) {
			barcode = new Barcode39();
		} else if ("EAN13".equals(type) || "EAN8".equals(type) || "UPCA".equals(type) || "UPCE".equals(type)) {
			barcode = new BarcodeEAN();
			barcode.setCodeType("EAN13".equals(type) ? Barcode.EAN13 : "EAN8".equals(type) ? Barcode.EAN8
					: "UPCA".equals(type) ? Barcode.UPCA : Barcode.UPCE);
		} else if ("INTER25".equals(type)) {
			barcode = new BarcodeInter25();
		} else if ("CODABAR".equals(type)) {
			barcode = new BarcodeCodabar();
		} else if ("POSTNET".equals(type) || "PLANET".equals(type)) {
			barcode = new BarcodePostnet();
			if ("PLANET".equals(type))
				barcode.setCodeType(Barcode.PLANET);
		} else {
			throw new PalioException("Unknown barcode format: " + format);
		}
		barcode.setCode(code);
		if (param(barDefinitions, 0) != null)
			barcode.setBarHeight(toFloat(param(barDefinitions, 0)));
		if (param(barDefinitions, 1) != null)
			barcode.setX(toFloat(param(barDefinitions, 1)));
		Object textSize = param(textDefinitions, 0);
		if (textSize != null) {
			if (toFloat(textSize) == 0)
				barcode.setFont(null);
			else
				barcode.setSize(toFloat(textSize));
		}
		if (param(textDefinitions, 1) != null)
			barcode.setBaseline(toFloat(param(textDefinitions, 1)));
		try {
			return barcode.createTemplateWithBarcode(writer.getDirectContent(),
					extractColor(param(barDefinitions, 2)), extractColor(param(textDefinitions, 2)));
		} catch (RuntimeException e) {
			throw new PalioException("Cannot create barcode " + format + " of '" + code + "'", e);
		}
	}

	/**
	 * Places a template (a barcode, or a page from readDocument) on the current page.
	 *
	 * @param transform null, or {a, b, c, d} of the transformation matrix; x and y complete it
	 */
	public void addTemplate(Long x, Long y, Object[] transform, Object template) {
		PdfContentByte cb = getDirectContent();
		PdfTemplate pdfTemplate = (PdfTemplate) template;
		if (transform == null)
			cb.addTemplate(pdfTemplate, x.floatValue(), y.floatValue());
		else
			cb.addTemplate(pdfTemplate, toFloat(transform[0]), toFloat(transform[1]), toFloat(transform[2]),
					toFloat(transform[3]), x.floatValue(), y.floatValue());
	}

	// ----------------------------------------------------------------- other PDF documents

	public void addDocument(byte[] pdf, String numerator, PalioCode pageCode) throws IOException, DocumentException,
			PalioException {
		addDocument(new PdfReader(pdf), numerator, pageCode);
	}

	public void addDocument(String pdfPath, String numerator, PalioCode pageCode) throws IOException,
			DocumentException, PalioException {
		addDocument(new PdfReader(pdfPath), numerator, pageCode);
	}

	/**
	 * Appends every page of the other PDF, each on a page of its own size (a page landing on the
	 * current page, when that is still empty, keeps the current page's size). Before the pages
	 * code runs on an appended page, the parameter named by numerator (if given) is set to the
	 * page's number in the other document (Long, from 1); the code can write onto the page, e.g.
	 * with addText(x, y, ...). Content added later starts on a new page.
	 */
	private void addDocument(PdfReader reader, String numerator, PalioCode pageCode) throws DocumentException,
			PalioException {
		if (!document.isOpen())
			throw new DocumentException("The document is not open");
		flushOutput();
		Rectangle pageSize = document.getPageSize();
		PdfContentByte cb = writer.getDirectContent();
		try {
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				Rectangle size = reader.getPageSizeWithRotation(i);
				document.setPageSize(size);
				document.newPage();
				PdfImportedPage page = writer.getImportedPage(reader, i);
				switch (reader.getPageRotation(i)) {
					case 90:
						cb.addTemplate(page, 0, -1f, 1f, 0, 0, size.getHeight());
						break;
					case 180:
						cb.addTemplate(page, -1f, 0, 0, -1f, size.getWidth(), size.getHeight());
						break;
					case 270:
						cb.addTemplate(page, 0, 1f, -1f, 0, size.getWidth(), 0);
						break;
					default:
						cb.addTemplate(page, 0, 0);
				}
				if (numerator != null)
					Palio.setParam(numerator, Long.valueOf(i));
				if (pageCode != null)
					PalioCompiler.execute(pageCode.code);
			}
		} finally {
			document.setPageSize(pageSize);
		}
		document.newPage();
	}

	/**
	 * Reads the pages of another PDF as templates, to be placed with addTemplate.
	 */
	public Object[] readDocument(String pdfPath) throws IOException {
		return readDocument(new PdfReader(pdfPath));
	}

	public Object[] readDocument(byte[] pdfBytes) throws IOException {
		return readDocument(new PdfReader(pdfBytes));
	}

	private Object[] readDocument(PdfReader reader) {
		Object[] pages = new Object[reader.getNumberOfPages()];
		for (int i = 0; i < pages.length; i++)
			pages[i] = writer.getImportedPage(reader, i + 1);
		return pages;
	}

	// ----------------------------------------------------------------- helpers

	private void log(String event) {
		if (logService != null)
			Logger.info(instance, LOG_NAME, "[" + logService + (logId != null ? " " + logId : "") + "] document " + event);
	}

	private PdfContentByte getDirectContent() {
		if (!document.isOpen())
			throw new IllegalStateException("The document is not open");
		return writer.getDirectContent();
	}

	/**
	 * Begins text on the current page in the current font and its colour; endText ends it.
	 */
	private PdfContentByte beginText() {
		PdfContentByte cb = getDirectContent();
		Font font = currentFont();
		cb.saveState();
		cb.beginText();
		cb.setFontAndSize(font.getCalculatedBaseFont(false), font.getCalculatedSize());
		if (font.getColor() != null)
			cb.setColorFill(font.getColor());
		return cb;
	}

	private static void endText(PdfContentByte cb) {
		cb.endText();
		cb.restoreState();
	}

	private Font currentFont() {
		Font font = levels.getFirst().font;
		if (font != null)
			return font;
		if (defaultFont == null) {
			try {
				defaultFont = new Font(BaseFont.createFont(BaseFont.HELVETICA, defaultEncoding, BaseFont.NOT_EMBEDDED));
			} catch (DocumentException e) {
				throw new ExceptionConverter(e);
			} catch (IOException e) {
				throw new ExceptionConverter(e);
			}
		}
		return defaultFont;
	}

	private float defaultLeading() {
		return currentFont().getCalculatedLeading(LEADING_FACTOR);
	}

	private Chunk newChunk(String text) {
		return newChunk(text, levels.getFirst());
	}

	private Chunk newChunk(String text, Level level) {
		Font font = level.font;
		if (font == null)
			font = currentFont();
		Chunk chunk = new Chunk(text, font);
		if (level.background != null)
			chunk.setBackground(level.background);
		return chunk;
	}

	private static void setParagraphParams(Paragraph paragraph, Long alignment, Object[] extraParams) {
		if (alignment != null)
			paragraph.setAlignment(alignment.intValue());
		if (param(extraParams, 0) != null)
			paragraph.setLeading(toFloat(param(extraParams, 0)));
		if (param(extraParams, 1) != null)
			paragraph.setSpacingBefore(toFloat(param(extraParams, 1)));
		if (param(extraParams, 2) != null)
			paragraph.setSpacingAfter(toFloat(param(extraParams, 2)));
	}

	private static PdfPCell newCell(Object[] params) {
		PdfPCell cell = new PdfPCell();
		if (param(params, 0) != null)
			cell.setBorder(toInt(param(params, 0)));
		if (param(params, 1) != null)
			cell.setBorderWidth(toFloat(param(params, 1)));
		if (param(params, 2) != null)
			cell.setColspan(toInt(param(params, 2)));
		if (param(params, 3) != null)
			cell.setHorizontalAlignment(toInt(param(params, 3)));
		if (param(params, 4) != null)
			cell.setVerticalAlignment(toInt(param(params, 4)));
		if (param(params, 5) != null)
			cell.setBackgroundColor(extractColor(param(params, 5)));
		if (param(params, 6) != null)
			cell.setPadding(toFloat(param(params, 6)));
		return cell;
	}

	private TableLevel getTableLevel(String method) throws PalioException {
		if (!(levels.getFirst() instanceof TableLevel))
			throw new PalioException(method + ": there is no open table");
		return (TableLevel) levels.getFirst();
	}

	private static Object param(Object[] params, int index) {
		return params != null && index < params.length ? params[index] : null;
	}

	private static float toFloat(Object value) {
		if (value instanceof Number)
			return ((Number) value).floatValue();
		return Float.parseFloat(value.toString().trim());
	}

	private static int toInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	/**
	 * Opens a block: it inherits font and background and takes over the current writer, so the
	 * text the page code prints goes into it.
	 */
	private void enter(Level level) {
		Level parent = levels.getFirst();
		level.font = parent.font;
		level.background = parent.background;
		Current current = Instance.getCurrent();
		if (current != null) {
			level.current = current;
			level.previousWriter = current.getWriter();
			level.printed = new StringWriter();
			level.printer = new PrintWriter(level.printed);
			current.setWriter(level.printer);
		}
		levels.addFirst(level);
	}

	/**
	 * Closes the innermost block, which must be of the given kind, and gives the writer back.
	 */
	private Level leave(Class<? extends Level> kind, String method) throws PalioException {
		Level level = levels.getFirst();
		if (level.getClass() != kind)
			throw new PalioException(method + " does not match the open block (" + level.getName() + ")");
		flushOutputOrFail();
		levels.removeFirst();
		level.restoreWriter();
		return level;
	}

	/**
	 * Adds the text printed into the innermost block since the last call, unless it is only
	 * white space.
	 */
	private void flushOutput() throws DocumentException {
		Level level = levels.getFirst();
		String text = level.takePrinted();
		if (text != null)
			level.addChunk(newChunk(text, level));
	}

	private void flushOutputOrFail() throws PalioException {
		try {
			flushOutput();
		} catch (DocumentException e) {
			throw new PalioException(e);
		}
	}

	// ----------------------------------------------------------------- blocks

	/** An open block and what goes into it. */
	private abstract class Level {
		Font font;
		Color background;
		Current current;
		PrintWriter previousWriter;
		StringWriter printed;
		PrintWriter printer;

		/**
		 * Returns the text printed into the block since the last call, or null when there is
		 * none but white space.
		 */
		String takePrinted() {
			if (printer == null)
				return null;
			printer.flush();
			StringBuffer buffer = printed.getBuffer();
			String text = buffer.toString();
			buffer.setLength(0);
			return text.trim().length() > 0 ? text : null;
		}

		void restoreWriter() {
			if (current != null)
				current.setWriter(previousWriter);
		}

		abstract void addChunk(Chunk chunk) throws DocumentException;

		abstract void addElement(Element element) throws DocumentException;

		abstract String getName();
	}

	/** The document itself, outside any block. */
	private final class DocumentLevel extends Level {
		void addChunk(Chunk chunk) throws DocumentException {
			document.add(chunk);
		}

		void addElement(Element element) throws DocumentException {
			document.add(element);
		}

		String getName() {
			return "none";
		}
	}

	/** A paragraph (or a list item). */
	private class ParagraphLevel extends Level {
		final Paragraph paragraph;

		ParagraphLevel(Paragraph paragraph) {
			this.paragraph = paragraph;
		}

		void addChunk(Chunk chunk) {
			paragraph.add(chunk);
		}

		void addElement(Element element) {
			if (element instanceof Image)
				paragraph.add(new Chunk((Image) element, 0, 0, true));
			else
				paragraph.add(element);
		}

		String getName() {
			return "paragraph";
		}
	}

	/** A list item. */
	private final class ListItemLevel extends ParagraphLevel {
		ListItemLevel(ListItem item) {
			super(item);
		}

		String getName() {
			return "list item";
		}
	}

	/** A table; text and other content added directly become cells of their own. */
	private class TableLevel extends Level {
		final PdfPTable table;

		TableLevel(PdfPTable table) {
			this.table = table;
		}

		void addChunk(Chunk chunk) {
			table.addCell(new PdfPCell(new Phrase(chunk)));
		}

		void addElement(Element element) {
			PdfPCell cell = new PdfPCell();
			cell.addElement(element);
			table.addCell(cell);
		}

		String getName() {
			return "table";
		}
	}

	/** The table of the page header or footer. */
	private final class SectionLevel extends TableLevel {
		final boolean isHeader;

		SectionLevel(PdfPTable table, boolean isHeader) {
			super(table);
			this.isHeader = isHeader;
		}

		String getName() {
			return isHeader ? "header" : "footer";
		}
	}

	/** A table cell; its text gathers into a paragraph aligned as the cell. */
	private final class CellLevel extends Level {
		final PdfPCell cell;
		final Object alignment;
		Paragraph text;

		CellLevel(PdfPCell cell, Object[] params) {
			this.cell = cell;
			this.alignment = param(params, 3);
		}

		void addChunk(Chunk chunk) {
			if (text == null) {
				text = new Paragraph(font != null ? font.getCalculatedLeading(LEADING_FACTOR) : defaultLeading());
				if (alignment != null)
					text.setAlignment(toInt(alignment));
			}
			text.add(chunk);
		}

		void addElement(Element element) {
			finishText();
			cell.addElement(element);
		}

		void finishText() {
			if (text != null) {
				cell.addElement(text);
				text = null;
			}
		}

		String getName() {
			return "table cell";
		}
	}

	/** A list; text added directly becomes an item of its own. */
	private final class ListLevel extends Level {
		final com.lowagie.text.List list;

		ListLevel(com.lowagie.text.List list) {
			this.list = list;
		}

		void addChunk(Chunk chunk) {
			list.add(new ListItem(chunk));
		}

		void addElement(Element element) {
			if (element instanceof ListItem || element instanceof com.lowagie.text.List) {
				list.add(element);
			} else {
				ListItem item = new ListItem();
				item.add(element);
				list.add(item);
			}
		}

		String getName() {
			return "list";
		}
	}

	// ----------------------------------------------------------------- page header and footer

	/** A closed header or footer. */
	private static final class Section {
		final Long columns;
		final PalioCode code;
		final PdfPTable table;
		final boolean isHeader;

		Section(Long columns, PalioCode code, PdfPTable table, boolean isHeader) {
			this.columns = columns;
			this.code = code;
			this.table = table;
			this.isHeader = isHeader;
		}
	}

	/**
	 * The table of a header or footer for the page now ending: its code run anew, or the table
	 * made when it was closed. The open blocks are set aside meanwhile.
	 */
	private PdfPTable buildSection(Section section) throws PalioException {
		if (section.code == null)
			return section.table;
		LinkedList<Level> saved = levels;
		levels = new LinkedList<Level>();
		levels.addFirst(saved.getLast());
		SectionLevel level = new SectionLevel(newSectionTable(section.columns), section.isHeader);
		enter(level);
		try {
			PalioCompiler.execute(section.code.code);
		} finally {
			// Blocks the code left open are dropped; every writer is given back.
			while (levels.size() > 1)
				levels.removeFirst().restoreWriter();
			if (level.font == null)
				level.font = currentFont();
			levels = saved;
		}
		String text = level.takePrinted();
		if (text != null)
			level.addChunk(newChunk(text, level));
		level.table.completeRow();
		return level.table;
	}

	private void drawSection(Section section) throws PalioException {
		PdfPTable table = buildSection(section);
		if (table == null || table.getRows().isEmpty())
			return;
		table.setTotalWidth(document.right() - document.left());
		float height = table.getTotalHeight();
		Rectangle page = document.getPageSize();
		float top;
		if (section.isHeader) {
			float margin = document.topMargin();
			top = page.getTop() - (height < margin ? (margin - height) / 2 : 0);
		} else {
			float margin = document.bottomMargin();
			top = page.getBottom() + (height < margin ? (margin + height) / 2 : height);
		}
		table.writeSelectedRows(0, -1, document.left(), top, writer.getDirectContent());
	}

	/** Draws header and footer on each finished page and logs it. */
	private final class PageEvents extends PdfPageEventHelper {
		public void onEndPage(PdfWriter pdfWriter, Document pdfDocument) {
			try {
				if (header != null)
					drawSection(header);
				if (footer != null)
					drawSection(footer);
			} catch (PalioException e) {
				throw new ExceptionConverter(e);
			}
			log("page " + pdfWriter.getPageNumber() + " finished");
		}
	}
}
