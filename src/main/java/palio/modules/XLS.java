/*
 * Exposes an Excel workbook to Palio scripts as a module registered under "xls". A setWorkbook
 * variant loads a workbook from bytes or a file, or setWorkbookXls and setWorkbookXlsx create an
 * empty one, and the result is wrapped in an ExcelDocument stored as module data of the current
 * instance under one key. The reading, writing and style methods all fetch that document through
 * getExcelDocument or getWorkbook, so one of those set methods must run first in the same
 * instance. Readers take sheet, row and cell indices as Long and turn cells into Boolean, Date,
 * BigDecimal or String. Writers create missing sheets, rows and cells before setting values or
 * named styles held by the ExcelDocument, and the workbook is finally written out as bytes, CSV
 * text or a file.
 */
package palio.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.xls.DocumentFactory;
import palio.modules.xls.ExcelDocument;

public class XLS extends Module {
	private final static String VERSION = "2.2.1";

	static {
		// Runs when the class is loaded, so the module becomes available under the name "xls".
		ModuleManager.registerModule("xls", XLS.class, 2);
	}
	
	public XLS(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
	public String getVersion () {
		return VERSION;
	}

	/**
	 * WorkbookFactory picks the workbook format from the content itself, and any failure is
	 * wrapped in a PalioException. A successful call replaces whatever document the instance held
	 * before.
	 */
	public static void setWorkbook(byte[] file) throws PalioException {
		ByteArrayInputStream fs = new ByteArrayInputStream(file);

		try {
			Instance.getCurrent().setModuleData("xls.XLSDocument", DocumentFactory.createDocument(WorkbookFactory.create(fs)));
		} catch (Exception e) {
			throw new PalioException(e);
		} finally {
			try {
				fs.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * If the file cannot be opened, the stream stays null, which is why the close in finally is
	 * guarded.
	 */
	public static void setWorkbook(final String file) throws PalioException {
		File fs = new File(file);
		FileInputStream in = null;

		try {
			in = new FileInputStream(fs);
			Instance.getCurrent().setModuleData("xls.XLSDocument", DocumentFactory.createDocument(WorkbookFactory.create(in)));
		} catch (Exception e) {
			throw new PalioException(e);
		} finally {
			try {
				if(in != null) in.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Kept as an alias that creates an empty legacy .xls workbook.
	 */
	@Deprecated
	public static void setWorkbook() {
		setWorkbookXls();
	}

	public static void setWorkbookXls() {
		Instance.getCurrent().setModuleData("xls.XLSDocument", DocumentFactory.createDocument(new HSSFWorkbook()));
	}

	public static void setWorkbookXlsx() {
		Instance.getCurrent().setModuleData("xls.XLSDocument", DocumentFactory.createDocument(new XSSFWorkbook()));
	}

	/**
	 * Every public accessor goes through here, so this message is what a script sees when no
	 * document was set or the document holds no workbook.
	 */
	private static Workbook getWorkbook() {
		ExcelDocument document = getExcelDocument();
		Workbook wb = document != null ? document.getWorkbook() : null;
		
		if (wb == null) throw new NullPointerException("Workbook is not set. You must invoke 'setWorkbook' method first");

		return wb;
	}

	/**
	 * The row and the cell must both exist; a missing one ends in a NullPointerException somewhere
	 * in the chain.
	 */
	public static String getStringCellValue(final Long sheet, final Long row, final Long cell) {
		return getWorkbook().getSheetAt(sheet.intValue()).getRow(row.intValue()).getCell(cell.intValue()).getRichStringCellValue().getString();
	}

	public static Boolean getBooleanCellValue(final Long sheet, final Long row, final Long cell) {	
		return getWorkbook().getSheetAt(sheet.intValue()).getRow(row.intValue()).getCell(cell.intValue()).getBooleanCellValue() ? Boolean.TRUE : Boolean.FALSE;
	}

	public static BigDecimal getNumericCellValue(final Long sheet, final Long row, final Long cell) {
		// new BigDecimal(double) keeps the exact binary value, so a cell showing 0.1 comes back as
		// 0.1000000000000000055511151231257827..., whereas getCellValue uses BigDecimal.valueOf
		// and gives 0.1.
		return new BigDecimal(getWorkbook().getSheetAt(sheet.intValue()).getRow(row.intValue()).getCell(cell.intValue()).getNumericCellValue());
	}

	public static Date getDateCellValue(final Long sheet, final Long row, final Long cell) {
		return getWorkbook().getSheetAt(sheet.intValue()).getRow(row.intValue()).getCell(cell.intValue()).getDateCellValue();
	}

	/**
	 * A missing cell gives null, but the row must still exist.
	 */
	public static Object getCellValue(final Long sheet, final Long row, final Long cell) {
		Cell c = getWorkbook().getSheetAt(sheet.intValue()).getRow(row.intValue()).getCell(cell.intValue());
		if (c == null) return null;
		return getCellValue(c);
	}

	public static Object[] getRow(final Long sheet, final Long row) {
		Row r = getWorkbook().getSheetAt(sheet.intValue()).getRow(row.intValue());
		if (r == null) return null;
		return rowToArray(r);
	}
	
	/**
	 * An unknown sheet name gives index -1, which getSheetAt rejects.
	 */
	public static Object[] getRow(final String sheet, final Long row) {
		return getRow(Long.valueOf(getWorkbook().getSheetIndex(sheet)), row);
	}

	public static LinkedList<Object[]> getAllRows(final Long sheet) {
		return getRows ( sheet, null, null );
	}
	
	public static LinkedList<Object[]> getRows(final Long sheet, final Long from) {
		return getRows ( sheet, from, null );
	}

	/**
	 * The range is half-open, [from, to), and to defaults to one past the last row. Rows that do
	 * not exist become null entries, so for lastRowNum 4 with row 2 absent the list has five
	 * entries and the third is null.
	 */
	public static LinkedList<Object[]> getRows(final Long sheet, final Long from, final Long to) {
		Sheet s = getWorkbook().getSheetAt(sheet.intValue());
		int _from = from == null ? 0 : from.intValue();
		int _to = to == null ? /* last */ s.getLastRowNum() + 1 : to.intValue();
		LinkedList<Object[]> rslt = new LinkedList<Object[]>();
		
		for( int i = _from; i < _to; i++ ) rslt.add(getRow(sheet, Long.valueOf(i)));
		
		return rslt;
	}
	
	public static LinkedList<Object[]> getRows(final String sheet, final Long from, final Long to) {
		return getRows(Long.valueOf(getWorkbook().getSheetIndex(sheet)), from, to);
	}

	public static LinkedList<Object[]> getRows(final String sheet, final Long from) {
		return getRows(Long.valueOf(getWorkbook().getSheetIndex(sheet)), from, null);
	}

	public static LinkedList<Object[]> getAllRows(final String sheet) {
		return getRows(Long.valueOf(getWorkbook().getSheetIndex(sheet)), null, null);
	}

	public static Object[] getSheetNames() {
		Workbook wb = getWorkbook();
		Object[] rslt = new Object[wb.getNumberOfSheets()];
		int i = 0;
		while(i<rslt.length) rslt[i] = wb.getSheetName(i++); 
		return rslt;
	}
	
	public static Long getNumberOfSheets() {
		return (long) getWorkbook().getNumberOfSheets();
	}

	public static Long getNumberOfRows(final Long sheet) {
		Sheet s = getWorkbook().getSheetAt(sheet.intValue());
		// getLastRowNum is zero-based, so one is added; gaps between rows are counted as rows.
		return Long.valueOf(s.getLastRowNum() + 1);
	}
	
	/**
	 * rowIterator visits only rows that exist, so unlike getRows, gaps are skipped. Before each
	 * run of the code, the same dynamic parameter is rebound to the current row's array.
	 */
	public static void forEachRow(final String rowParam, final Long sheet, final PalioCode code) throws PalioException {
		Sheet s = getWorkbook().getSheetAt(sheet.intValue());
		Current current = Instance.getCurrent();
		
		for (Iterator it = s.rowIterator(); it.hasNext();) {
			Row r = (Row) it.next();
			current.setDynamicParam(rowParam, rowToArray(r));
			PalioCompiler.execute(code.code);
		}
	}
	
	/**
	 * Missing cells stay null. getLastCellNum() is the last cell's index plus one, and -1 for a row
	 * with no cells, which gives an array of 0 elements.
	 */
	private static Object[] rowToArray(Row r) {
		int size = Math.max(r.getLastCellNum(), 0);
		Object[] row = new Object[size];

		for( int i=0; i<row.length; i++ ) {
			Cell cell = r.getCell(i);

			if(cell == null) { row[i] = null; continue; }
			row[i] = getCellValue(cell);
		}

		return row;
	}
	
	private static Object getCellValue(Cell c) {
		// Numeric cells with a date format come back as Date, other numbers as BigDecimal.
		// Formula, blank and error cells all fall to null.
		switch (c.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			return c.getBooleanCellValue();
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(c))
				return c.getDateCellValue();
			else
				return BigDecimal.valueOf(c.getNumericCellValue());
		case Cell.CELL_TYPE_STRING:
			return  c.getRichStringCellValue().getString();
		default:
			return null;
		}
	}

	/**
	 * A null value leaves the existing cell untouched and does not create it.
	 */
	public void setCellValue(Long sheet, Long row, Long cell, Object value) {
		if(value == null) return;
		_setCellValue(_getCell(sheet, row, cell), value);
	}

	public void setCellValue(Long sheet, Long row, Long cell, Object value, String styleName) {
		// The style is applied first, so the cell is created and styled even when the value is
		// null.
		setCellStyle(sheet, row, cell, styleName);
		setCellValue(sheet, row, cell, value);
	}
	
	/**
	 * Null entries are skipped entirely, with no cell created and no style applied. Column i of
	 * the row receives values[i].
	 */
	public void setRowValues(Long sheet, Long row, Object[] values, String styleName) {
		Row _row = _getRow(sheet, row);

		for(int i=0; i<values.length; i++) {
			if(values[i] == null) continue;
			Long cell = (long) i;
			if(styleName != null) setCellStyle(sheet, row, cell, styleName);
			_setCellValue(_getCell(_row, cell), values[i]);
		}
	}
	
	public void setRowValues(Long sheet, Long row, Object[] values) {
		setRowValues(sheet, row, values, null);
	}

	/**
	 * Rows are written from index 0 in the collection's iteration order. Each element must be an
	 * Object[], or the cast fails.
	 */
	public void setSheetValues(Long sheet, Collection rows) {
		int i = 0;
		for(Object row1 : rows) {
			Object[] row = (Object[]) row1;
			setRowValues(sheet, Long.valueOf(i++), row);
		}
	}

	public static void mergeCells(Long sheet, Long rowFrom, Long columnFrom, Long rowTo, Long columnTo) {
		// CellRangeAddress takes first row, last row, first column, last column, so the arguments
		// are reordered from this method's row/column pairs.
		getWorkbook().getSheetAt(sheet.shortValue()).addMergedRegion(new CellRangeAddress(rowFrom.intValue(), rowTo.intValue(), columnFrom.intValue(), columnTo.intValue()));
	}

	public static void setSheetName(Long sheet, String name) {
		// This call is made only for its side effect of creating missing sheets, so a sheet beyond
		// the current count can be named.
		_getSheet(sheet);
		getWorkbook().setSheetName(sheet.intValue(), name);
	}
	
	public void setCellFormula(Long sheet, Long row, Long col, String formula) {
		_getCell(sheet, row, col).setCellFormula(formula);
	}

	public static void createStyle(String styleName, PalioCode styleDefinition) throws PalioException {
		getExcelDocument().createStyle(styleName, styleDefinition);
	}

	public static void setAlign(String align) throws PalioException {
		getExcelDocument().setAlign(align);
	}
	
	public static void setWrapText(Boolean wrapText) {
		getExcelDocument().setWrapText(wrapText);
	}
	
	public static void setBorderBottom(String border ) throws PalioException {
		getExcelDocument().setBorderBottom(border);
	}

	public static void setBorderTop(String border) throws PalioException {
		getExcelDocument().setBorderTop(border);
	}
	
	public static void setBorderLeft(String border) throws PalioException {
		getExcelDocument().setBorderLeft(border);
	}

	public static void setBorderRight(String border) throws PalioException {
		getExcelDocument().setBorderRight(border);
	}
	
	public static void setFont(String fontName, Long height, String color, Boolean bold, Boolean italic, Boolean underline) {
		getExcelDocument().setFont(fontName, height, color, bold, italic, underline);
	}

	public static void setBackgroundColor(String color) {
		getExcelDocument().setBackgroundColor(color);
	}

	/**
	 * The style is looked up by name in the ExcelDocument, and the cell is created if absent.
	 */
	public void setCellStyle(Long sheet, Long row, Long cell, String styleName) {
		_getCell(sheet, row, cell).setCellStyle(getExcelDocument().getStyle(styleName));
	}

	public void setCellsStyle(Object[] cells, String styleName) {
		if(cells == null) return;
		for(Object cell2 : cells) {
			// Each element is a three-item array of Long: sheet, row and cell index.
			Object[] cell = (Object[]) cell2;
			_getCell((Long) cell[0] ,
					(Long) cell[1],
					(Long) cell[2])
			.setCellStyle(getExcelDocument().getStyle(styleName));
		}
	}

	public static void setRowHeight(final Long sheet, final Long row, final Long height) {
		Row _row = _getRow(sheet, row);
		// Row height is given to POI in twips, that is 1/20 of a point.
		_row.setHeight(height.shortValue());
	}

	// width: 1/256th (1/256) of a character width
	public static void setColumnWidth(final Long sheet, final Long column, final Long width) {
		Sheet _sheet = _getSheet(sheet);
		_sheet.setColumnWidth(column.intValue(), width.intValue());
	}

	public static Date toDate(BigDecimal cellNumericValue) {
		// Turns an Excel serial day number into a Date; the fractional part carries the time of
		// day.
		return DateUtil.getJavaDate(cellNumericValue.doubleValue());
	}
	
	/**
	 * Serializes the whole workbook in its own format into memory.
	 */
	public static byte[] getWorkbookBytes() throws PalioException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		try {
			getWorkbook().write(byteOut);

			return byteOut.toByteArray();

		} catch (IOException e) {
			throw new PalioException(e);
		} finally {
			try {
				byteOut.close();
			} catch (IOException e) {}
		}
	}
	
	public static byte[] getWorkbookBytes(String charset) throws PalioException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		try {
			getWorkbook().write(byteOut);

			return byteOut.toByteArray();

		} catch (IOException e) {
			throw new PalioException(e);
		} finally {
			try {
				byteOut.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * The separator goes only between cells, and values are appended as they are. Numbers use
	 * Java's double text, so 3 becomes "3.0", and dates come out as serial numbers.
	 */
	public static String getWorkbookCSV(final Long worksheet, final String separator){
      StringBuilder strb = new StringBuilder(16384);
      
      Workbook workbook = getWorkbook();
        // getting the worksheet
        Sheet sheet = workbook.getSheetAt(worksheet.intValue());
        int lastRow = sheet.getLastRowNum();
        // iterating r rows
        for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= lastRow; rowIndex++) {
	      org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex);
	      // Missing rows write nothing, not even a line break, so gaps in the sheet collapse.
	      if (row != null) {
	          int colCount = row.getLastCellNum();
	          // iterating c columns
	          for (int colIndex = 0; colIndex < colCount; colIndex++) {
	              if (colIndex == 0) {
	            	  // A newline goes before the first cell of every row except the sheet's first
	            	  // row, so the text has no trailing newline.
	            	  if (rowIndex > sheet.getFirstRowNum()) strb.append('\n');
	              }else{
	                  strb.append(separator);
	              }
	              // null if was blank and reference if was there:
	              Cell cell = row.getCell(colIndex);
	              if (cell == null) {
	                  strb.append("");
	              } else {
	                  switch (cell.getCellTypeEnum()) {
	                  case STRING: // - A cell that contains string data
	                      strb.append(cell.getRichStringCellValue()); 
	                      break;
	                  case NUMERIC: // - A cell that contains numeric or date value
	                      strb.append(cell.getNumericCellValue());
	                      break;
	                  case BOOLEAN: // - A cell that contains a boolean value
	                      strb.append(cell.getBooleanCellValue());
	                      break;
	                  default:
	                      strb.append("");
	                  }
	              } // cell is null if was blank
	          }
	      }
      } // r rows
      return strb.toString();
	}

	/**
	 * Any existing file at path is overwritten with the whole workbook.
	 */
	public static void saveWorkbook(String path) throws PalioException {
		FileOutputStream fileOut = null;

		try {
			// Write the output to a file
			fileOut = new FileOutputStream(path);
			getWorkbook().write(fileOut);
		} catch (IOException e) {
			throw new PalioException(e);
		} finally {
			try {
				if(fileOut != null) fileOut.close();
			} catch (IOException e) {}
		}

	}
	
	public static void saveWorkbook(String path, String charset) throws PalioException {
		FileOutputStream fileOut = null;

		try {
			// Write the output to a file
			fileOut = new FileOutputStream(path);
			getWorkbook().write(fileOut);
		} catch (IOException e) {
			throw new PalioException(e);
		} finally {
			try {
				if(fileOut != null) fileOut.close();
			} catch (IOException e) {}
		} 

	}

	/**
	 * 16383 is the last column index Excel allows, and it maps to "XFD".
	 */
	public static String getColumnName(final Long column) throws IndexOutOfBoundsException {
		if (column > 16383) throw new IndexOutOfBoundsException("column must be between 0 and 16383");                              

		// enough for 4 characters
		char[] chars = new char[] {'@','@','@','@'};
		// The loop counts up column + 1 times like an odometer. For column 0, chars[3] becomes
		// 'A'; for 26, chars[3] passes 'Z', carries into chars[2] as 'A' and resets to 'A', giving
		// "AA".
		for (int i = 0; i < column + 1; i++) {

			chars[3]++;

			if ( chars[3] > 'Z' ) {
				chars[2]++;
				chars[3]='A';
			} 

			// The carry is checked on every step, so a rollover from "ZZ" to "AAA" happens in the
			// same iteration.
			if ( chars[2] > 'Z' ) {
				chars[1]++;
				chars[2]='A' ;

				if ( chars[1] > 'Z' ) {
					chars[0]++;
					chars[1]='A' ;
				}
			}
		}
		if (chars[2] == '@') return Character.toString(chars[3]);
		if (chars[1] == '@') return Character.toString(chars[2]) + Character.toString(chars[3]);
		if (chars[0] == '@') return Character.toString(chars[1]) + Character.toString(chars[2]) + Character.toString(chars[3]);

		return new String(chars);
	}

	private static Cell _getCell(Long sheet, Long row, Long cell) {
		Row _row = _getRow(sheet, row);
		return _getCell(_row, cell);
	}
	
	/**
	 * Creating the cell when it is absent guarantees callers a non-null cell to write to.
	 */
	private static Cell _getCell(Row row, Long cell) {
		Cell _cell = row.getCell(cell.intValue());
		if(_cell == null) _cell = row.createCell(cell.intValue());
		return _cell;
	}

	/**
	 * Only Long and BigDecimal are stored as numbers; any other Number, such as Integer, falls to
	 * the last branch and is stored as text.
	 */
	private static void _setCellValue(Cell cell, Object value) {
		if(value == null) return;
		CreationHelper creationHelper = getWorkbook().getCreationHelper();

		if(value instanceof Long) cell.setCellValue(((Long) value).doubleValue());
		else if(value instanceof BigDecimal) cell.setCellValue(((Number) value).doubleValue());
		else if(value instanceof Date) {
			CellStyle cellStyle = cell.getCellStyle();
			// A named style is cloned before the date format is set, so the shared style used by
			// other cells keeps its own format.
			if(getExcelDocument().isStyleDefined(cellStyle)) {
				cellStyle = getExcelDocument().cloneStyle(cellStyle);
				cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("m/d/yy"));
				cell.setCellStyle(cellStyle);
			} else 
				cell.setCellStyle(getExcelDocument().getDefaultDateCellStyle());
			cell.setCellValue((Date) value);
		} else if (value instanceof Boolean) cell.setCellValue(((Boolean) value).booleanValue());
		else cell.setCellValue(creationHelper.createRichTextString(value.toString()));
	}

	/**
	 * Missing sheets and rows are created, so writers never see null here.
	 */
	private static Row _getRow(Long sheet, Long row) {
		Sheet _sheet = _getSheet(sheet);
		Row _row = _sheet.getRow(row.intValue());
		if(_row == null) _row = _sheet.createRow(row.intValue());
		return _row; 
	}
	
	// also creates any missing sheets up to the given index
	private static Sheet _getSheet(Long sheet) {
		// For example, with one sheet and index 3, sheets 1, 2 and 3 are created.
		int numberOfSheets = getWorkbook().getNumberOfSheets();

		if(sheet.intValue() >= numberOfSheets)
			for(int i = numberOfSheets; i <= sheet.intValue(); i++) getWorkbook().createSheet();

		return getWorkbook().getSheetAt(sheet.intValue());
	}
	
	private static ExcelDocument getExcelDocument() {
		// Returns null if no setWorkbook variant has run in this instance, so the style methods
		// that call it directly fail without getWorkbook's message.
		return (ExcelDocument) Instance.getCurrent().getModuleData("xls.XLSDocument");
	}
}
