/*
 * createDocument picks the subclass from the workbook's runtime class. Each subclass fills in the
 * two colour hooks that ExcelDocument calls only for "#rrggbb" values, already split into 0–255
 * components. Named colours go to POI indexes and never reach these hooks.
 */
package palio.modules.xls;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Wraps a POI workbook into the {@link ExcelDocument} for its format: HSSF (.xls) maps free RGB
 * colours to the nearest colour of the workbook palette, XSSF (.xlsx) stores them as they are.
 */
public final class DocumentFactory {

	private DocumentFactory() {
	}

	public static ExcelDocument createDocument(Workbook workbook) {
		if (workbook instanceof HSSFWorkbook)
			return new HSSFDocument((HSSFWorkbook) workbook);
		if (workbook instanceof XSSFWorkbook)
			return new XSSFDocument((XSSFWorkbook) workbook);
		// A null workbook fails here with a NullPointerException from getClass, since neither
		// instanceof test matches null.
		throw new IllegalArgumentException("Unsupported workbook: " + workbook.getClass().getName());
	}

	private static final class HSSFDocument extends ExcelDocument {
		/**
		 * Kept with its HSSF type because the custom palette is available only on HSSFWorkbook.
		 */
		private final HSSFWorkbook workbook;

		HSSFDocument(HSSFWorkbook workbook) {
			super(workbook);
			this.workbook = workbook;
		}

		@Override
		protected void setFontColor(Font font, int red, int green, int blue) {
			font.setColor(paletteIndex(red, green, blue));
		}

		@Override
		protected void setFillColor(CellStyle style, int red, int green, int blue) {
			style.setFillForegroundColor(paletteIndex(red, green, blue));
		}

		private short paletteIndex(int red, int green, int blue) {
			// The palette is left unchanged and the nearest existing entry is used, so two close
			// RGB values can end up as the same colour.
			return workbook.getCustomPalette().findSimilarColor(red, green, blue).getIndex();
		}
	}

	private static final class XSSFDocument extends ExcelDocument {

		XSSFDocument(XSSFWorkbook workbook) {
			super(workbook);
		}

		/**
		 * The cast holds because ExcelDocument creates every font and style from this same XSSF
		 * workbook.
		 */
		@Override
		protected void setFontColor(Font font, int red, int green, int blue) {
			((XSSFFont) font).setColor(new XSSFColor(new Color(red, green, blue)));
		}

		@Override
		protected void setFillColor(CellStyle style, int red, int green, int blue) {
			((XSSFCellStyle) style).setFillForegroundColor(new XSSFColor(new Color(red, green, blue)));
		}
	}
}
