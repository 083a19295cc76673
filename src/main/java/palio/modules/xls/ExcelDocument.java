package palio.modules.xls;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

/**
 * The workbook the xls module works on (one per request, module data "xls.XLSDocument"), with
 * its named cell styles. A style is defined by createStyle(name, code): the code runs with a new
 * "current style" that the setAlign, setWrapText, setBorder*, setFont and setBackgroundColor
 * calls shape. Made by {@link DocumentFactory} for .xls (HSSF) or .xlsx (XSSF) workbooks, which
 * differ in how free RGB colours are stored.
 * <p>Colours are given as "#rrggbb" or as the name of a POI IndexedColors constant ("RED",
 * "light_blue"); alignments as HorizontalAlignment names (LEFT, CENTER, RIGHT, JUSTIFY, ...);
 * borders as BorderStyle names (THIN, MEDIUM, DASHED, DOUBLE, NONE, ...); all case-insensitive.
 */
public abstract class ExcelDocument {

	/** Data format of dates written into cells without a named style. */
	private static final String DATE_FORMAT = "m/d/yy";

	private final Workbook workbook;
	private final Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
	private CellStyle currentStyle;
	private CellStyle defaultDateCellStyle;

	protected ExcelDocument(Workbook workbook) {
		this.workbook = workbook;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	/**
	 * Defines (or redefines) the named style: runs the code with a new style as the current one
	 * and stores it under the name.
	 */
	public void createStyle(String styleName, PalioCode styleDefinition) throws PalioException {
		CellStyle previous = currentStyle;
		CellStyle style = workbook.createCellStyle();
		currentStyle = style;
		try {
			if (styleDefinition != null)
				PalioCompiler.execute(styleDefinition.code);
		} finally {
			currentStyle = previous;
		}
		styles.put(styleName, style);
	}

	public void setAlign(String align) throws PalioException {
		CellStyle style = getCurrentStyle("setAlign");
		try {
			style.setAlignment(HorizontalAlignment.valueOf(align.trim().toUpperCase(Locale.ENGLISH)));
		} catch (Exception e) {
			throw new PalioException("Unknown alignment: " + align);
		}
	}

	public void setWrapText(Boolean wrapText) {
		getStyleInDefinition("setWrapText").setWrapText(wrapText != null && wrapText.booleanValue());
	}

	public void setBorderBottom(String border) throws PalioException {
		getCurrentStyle("setBorderBottom").setBorderBottom(toBorderStyle(border));
	}

	public void setBorderTop(String border) throws PalioException {
		getCurrentStyle("setBorderTop").setBorderTop(toBorderStyle(border));
	}

	public void setBorderLeft(String border) throws PalioException {
		getCurrentStyle("setBorderLeft").setBorderLeft(toBorderStyle(border));
	}

	public void setBorderRight(String border) throws PalioException {
		getCurrentStyle("setBorderRight").setBorderRight(toBorderStyle(border));
	}

	/**
	 * Gives the current style a new font; null arguments keep POI's defaults (Calibri/Arial 11 pt,
	 * automatic colour, plain). The height is in points.
	 */
	public void setFont(String fontName, Long height, String color, Boolean bold, Boolean italic, Boolean underline) {
		CellStyle style = getStyleInDefinition("setFont");
		Font font = workbook.createFont();
		if (fontName != null)
			font.setFontName(fontName);
		if (height != null)
			font.setFontHeightInPoints(height.shortValue());
		if (bold != null)
			font.setBold(bold.booleanValue());
		if (italic != null)
			font.setItalic(italic.booleanValue());
		if (underline != null)
			font.setUnderline(underline.booleanValue() ? Font.U_SINGLE : Font.U_NONE);
		if (color != null) {
			int[] rgb = parseRgb(color);
			if (rgb == null)
				font.setColor(toIndexedColor(color).getIndex());
			else
				setFontColor(font, rgb[0], rgb[1], rgb[2]);
		}
		style.setFont(font);
	}

	/**
	 * Fills the current style's cells with the colour (solid pattern); null removes the fill.
	 */
	public void setBackgroundColor(String color) {
		CellStyle style = getStyleInDefinition("setBackgroundColor");
		if (color == null) {
			style.setFillPattern(FillPatternType.NO_FILL);
			return;
		}
		int[] rgb = parseRgb(color);
		if (rgb == null)
			style.setFillForegroundColor(toIndexedColor(color).getIndex());
		else
			setFillColor(style, rgb[0], rgb[1], rgb[2]);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}

	/**
	 * Returns the named style; an unknown name is an error.
	 */
	public CellStyle getStyle(String styleName) {
		CellStyle style = styles.get(styleName);
		if (style == null)
			throw new IllegalArgumentException("Style is not defined: " + styleName);
		return style;
	}

	/**
	 * Tells whether the style is one of the named styles (and so shared by other cells). Styles
	 * are matched by their index in the workbook, as POI may hand out several objects for one.
	 */
	public boolean isStyleDefined(CellStyle style) {
		for (CellStyle defined : styles.values())
			if (defined.getIndex() == style.getIndex())
				return true;
		return false;
	}

	/**
	 * Returns a new style of this workbook with all the settings of the given one.
	 */
	public CellStyle cloneStyle(CellStyle style) {
		CellStyle clone = workbook.createCellStyle();
		clone.cloneStyleFrom(style);
		return clone;
	}

	/**
	 * Returns the style for date cells that have no named style, made once per workbook.
	 */
	public CellStyle getDefaultDateCellStyle() {
		if (defaultDateCellStyle == null) {
			defaultDateCellStyle = workbook.createCellStyle();
			defaultDateCellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(DATE_FORMAT));
		}
		return defaultDateCellStyle;
	}

	/** Sets a free RGB font colour the way the workbook format stores it. */
	protected abstract void setFontColor(Font font, int red, int green, int blue);

	/** Sets a free RGB fill colour the way the workbook format stores it. */
	protected abstract void setFillColor(CellStyle style, int red, int green, int blue);

	private CellStyle getCurrentStyle(String method) throws PalioException {
		if (currentStyle == null)
			throw new PalioException(method + " can only be called inside createStyle");
		return currentStyle;
	}

	private CellStyle getStyleInDefinition(String method) {
		if (currentStyle == null)
			throw new IllegalStateException(method + " can only be called inside createStyle");
		return currentStyle;
	}

	private static BorderStyle toBorderStyle(String border) throws PalioException {
		try {
			return BorderStyle.valueOf(border.trim().toUpperCase(Locale.ENGLISH));
		} catch (Exception e) {
			throw new PalioException("Unknown border style: " + border);
		}
	}

	private static IndexedColors toIndexedColor(String color) {
		try {
			return IndexedColors.valueOf(color.trim().toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unknown colour: " + color);
		}
	}

	/**
	 * Returns {r, g, b} for "#rrggbb", or null for anything not starting with '#'.
	 */
	private static int[] parseRgb(String color) {
		String value = color.trim();
		if (!value.startsWith("#"))
			return null;
		if (value.length() != 7)
			throw new IllegalArgumentException("Colour must be #rrggbb: " + color);
		try {
			int rgb = Integer.parseInt(value.substring(1), 16);
			return new int[] {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Colour must be #rrggbb: " + color);
		}
	}
}
