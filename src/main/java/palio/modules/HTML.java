package palio.modules;

import html.run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.CharacterIterator;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.config.PalioConfig;
import palio.modules.core.Module;
import palio.modules.html.FilterUtil;
import palio.modules.html.FormBuilder;
import palio.modules.html.MenuBuilder;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;

public final class HTML extends Module implements Constants {


  private static final String VERSION = "1.9.1";

  @Override
  public final String getVersion() {
    return VERSION;
  }

  static {
    ModuleManager.registerModule("html", HTML.class, 2);
  }

  // default menu styles
  private static String M_FONT_FAMILY = "Verdana, arial, helvetica, sans-serif";
  private static String M_FONT_SIZE = "11";
  private static String M_MENU_BACKGROUND_COLOR = "#e9e9e9";
  private static String M_MENU_ITEM_BACKGROUND_COLOR = "transparent";
  private static String M_MENU_ITEM_FONT_COLOR = "#000000";
  private static String M_MENU_ITEM_BACKGROUND_COLOR_OVER = "#C1D2EE";
  private static String M_MENU_ITEM_FONT_COLOR_OVER = "#000000";
  private static String M_MENU_ITEM_BORDER_COLOR_OVER = "#316AC5";
  private static String M_MENUBAR_BACKGROUND_COLOR = "#e9e9e9";
  private static String M_MENUBAR_ITEM_BACKGROUND_COLOR = "#e9e9e9";
  private static String M_MENUBAR_ITEM_FONT_COLOR = "#000000";
  private static String M_MENUBAR_ITEM_BACKGROUND_COLOR_OVER = "#e9e9e9";
  private static String M_MENUBAR_ITEM_FONT_COLOR_OVER = "#000000";
  private static String M_MENUBAR_ITEM_BACKGROUND_COLOR_CLICK = "#C1D2EE";
  private static String M_MENUBAR_ITEM_FONT_COLOR_CLICK = "#000000";
  private static String M_MENUBAR_ITEM_BORDER_COLOR_CLICK = "#778db4";

  // default tooltip styles
  private static String T_FONT_FAMILY = "Verdana, arial, helvetica, sans-serif";
  private static String T_FONT_SIZE = "11";
  private static String T_FONT_COLOR = "#000000";
  private static String T_BACKGROUND_COLOR = "#FFFF99";
  private static String T_BORDER_COLOR = "#000000";


  public HTML(Instance instance, Properties parameters) {
    super(instance, parameters);

  }


  public static String contentMeta() {
    return "<meta http-equiv=\"content-type\" content=\"text/html; charset=" + PalioConfig.getCharset() + "\">";
  }

  @PalioMethod(predictable=true)
  public static String doctype(){
    return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \n\"http://www.w3.org/TR/html4/strict.dtd\">";
  }


  // ----------------------------------------------------------------  SORT TABLE

  public static String sortTableCSS(String font, String fontSize) throws IOException {
    return sortTableCSS("black", "white", "white", "#eeeeee", "#666666", "#eeeeee", "#cccccc", "#333333", "#333399", "white", font, fontSize);
  }
  
  public static String sortTableCSS(String textColor, String headTextColor, String normalBackground, String alternateBackground, String headBackground, String sortedBackground, String sortedAlternateBackground, String sortedHeadBackground,String font, String fontSize)	throws IOException {
  	return sortTableCSS(textColor,headTextColor,normalBackground,alternateBackground,headBackground,sortedBackground,sortedAlternateBackground,sortedHeadBackground, "#333399", "white", font, fontSize);
  }

  public static String sortTableCSS(String textColor, String headTextColor, String normalBackground, String alternateBackground, String headBackground, String sortedBackground, String sortedAlternateBackground, String sortedHeadBackground, String highColor, String highTextColor,String font, String fontSize)
      throws IOException {
    InputStream in = run.class.getResourceAsStream("resources/css/sortTable.css");
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    StringBuilder strBuffer = new StringBuilder(4096);
    String str;
    while ((str = br.readLine()) != null) {
      strBuffer.append(str).append('\n');
    }
    str = strBuffer.toString();
    br.close();
    str = str.replaceAll("\\{TEXTCOLOR\\}", textColor);
    str = str.replaceAll("\\{HEADTEXTCOLOR\\}", headTextColor);
    str = str.replaceAll("\\{NORMALBACK\\}", normalBackground);
    str = str.replaceAll("\\{ALTERNATEBACK\\}", alternateBackground);
    str = str.replaceAll("\\{HEADBACK\\}", headBackground);
    str = str.replaceAll("\\{SORTEDBACK\\}", sortedBackground);
    str = str.replaceAll("\\{ALTERNATESORTEDBACK\\}", sortedAlternateBackground);
    str = str.replaceAll("\\{SORTEDHEADBACK\\}", sortedHeadBackground);
    str = str.replaceAll("\\{FONTSIZE\\}", fontSize);
    str = str.replaceAll("\\{FONT\\}", font);
    str = str.replaceAll("\\{HIGHCOLOR\\}", highColor);
    str = str.replaceAll("\\{HIGHTEXTCOLOR\\}", highTextColor);
    return str;
  }


  /**
   * Kod formatujący tablicę danych na tabelę sortowalną
   * @param id - dana wstawiana jako id tabeli
   * @param width - szerokosc tabeli
   * @param numbered - jesli TRUE, dodawana jest kolumna z numerem porzadkowym
   * @param colDef
   * @param data
   */
  public void sortTable(String id, String width, Boolean numbered, Object[] colDef, Object[] data) {
    LinkedList<Object[]> list = new LinkedList<Object[]>();
    for (Object aData : data) {
      list.add((Object[]) aData);
    }
    sortTable(id, width, numbered, colDef, list);

  }

  public void sortTable(String id, String width, Boolean numbered, Object[] colDef, Object[] data, Boolean highlighted) {
    LinkedList<Object[]> list = new LinkedList<Object[]>();
    for (Object aData : data) {
      list.add((Object[]) aData);
    }
    sortTable(id, width, numbered, colDef, list, highlighted);
  }

  public void sortTable(String id, String width, Boolean numbered, Object[] colDef, List data) {
    sortTable(id, width, numbered, colDef, data, false);
  }

  /**
   * kod formatujący ser danych na tabelę działającą na listach
   * @param id
   * @param width
   * @param numbered
   * @param colDef
   * @param data
   * @param elseCode - kod dla else
   * @throws PalioException
   */

  public void sortTable(String id, String width, Boolean numbered, Object[] colDef, List data, PalioCode elseCode) throws PalioException {
    if (data.isEmpty()) {
      PalioCompiler.execute(elseCode.code);
    } else {
      sortTable(id, width, numbered, colDef, data, false);
    }
  }

  /**
   * kod formatujący ser danych na tabelę działającą na listach
   * @param id
   * @param width
   * @param numbered
   * @param colDef
   * @param data
   * @param highlighted
   */
  public void sortTable(String id, String width, Boolean numbered, Object[] colDef, List data, Boolean highlighted) {
    getForm().getScript("sorttable.js");
    getForm().getScript("date.js");
    PrintWriter out = Instance.getCurrent().getWriter();
    out.write(sortTableHeader(id, width, numbered, true, colDef, false));
    out.write("\n</tr></thead>");
    out.write("\n<tbody  class=\"sort\" id=\"");
    out.write(id);
    out.write("\">");
    Iterator it = data.iterator();
    boolean alternate = false;
    int lp = 1;
    while (it.hasNext()) {
      if (alternate) {
        out.write("\n<tr class=\"alternateRow\">");
        alternate = false;
      } else {
        out.write("\n<tr class=\"normalRow\">");
        alternate = true;
      }
      if (numbered) {
        out.write("\n<td class=\"sort numeric\">");
        out.write(String.valueOf(lp));
        out.write("</td>");
        lp++;
      }
      Object[] dataRow = (Object[]) it.next();
      for (int i = 1; i < dataRow.length; i++) {
        Object[] row = (Object[]) colDef[i - 1];
        out.write("\n<td class=\"sort");
        if (((String) row[5]).charAt(0) != 'T') {
          out.write(" numeric");
        }
        out.write("\">");
        if (row[3] != null) {
        	String link;
        	int indexID = 0;
        	String idName = "_RowID";
	        if (row.length >= 7) {
		        if (row[6] != null) idName = (String) row[6];
		        if (row.length == 8 && row[7] != null) indexID = ((Long)row[7]).intValue();
		        String idValue = dataRow[indexID].toString();
		        int len = 2 + idName.length() + idValue.length();
		        if (row[4] != null) len += ((String)row[4]).length();
		        StringBuilder addParams = new StringBuilder(len).append('&').append(idName).append('=').append(idValue);
		         if (row[4] != null) addParams.append(row[4]);
	           link = Page.pageURL(row[3], Palio.getParam("_RowID"), addParams.toString());
        	} else {
	        	link = Page.pageURL(row[3], dataRow[indexID], (String) row[4]);
			        
        	}
          if (highlighted) {
            out.write("<a href=\"\" onclick=\"return highlight(event,'");
            out.write(link);
            out.write("')\">");
          } else {
            out.write("<a href=\"");
            out.write(link);
            out.write("\">");
          }
        }
        if (dataRow[i] == null) {
          out.write("&nbsp;");
        } else
          switch (((String) row[5]).charAt(0)) {
            case 'C':
              out.write(Palio.toCurrency((BigDecimal) dataRow[i]));
              break;
            case 'D':
              out.write(Palio.toString((Date) dataRow[i]));
              break;
            case 'F':
              out.write(Palio.toString(dataRow[i]));
              break;
            case 'I':
              out.write(Palio.toString(dataRow[i]));
              break;
            default:
              out.write(textToHTML(dataRow[i].toString()));
              break;
          }

          if (row[3] != null) {
            out.write("</a>");
          }
          out.write("</td>");
        }
        out.write("\n</tr>");
      }
      out.write("\n</tbody>");
      out.write("\n</table>");

    }

  /**
   * kod formatujacy serie danych, mozliwa informacja o wywolaniu else
   * @param id
   * @param width
   * @param numbered
   * @param colDef
   * @param data
   * @param highlighted
   * @param elseCode -kod dla else
   * @throws PalioException
   */
    public void sortTable(String id, String width, Boolean numbered, Object[] colDef, List data, Boolean highlighted, PalioCode elseCode) throws PalioException {
    if (data.isEmpty()) {
      PalioCompiler.execute(elseCode.code);
    } else {
      sortTable(id, width, numbered, colDef, data, highlighted);
    }
  }

  /**
   * Builds HTML structure of a sortable <b>table</b> {...}
   *
   * @param id - table global ID
   * @param width - table width (absolute or relative)
   * @param numbered - if TRUE oder number is added
   * @param colored - if TRUE colors are used
   * @param colDef   - list of arrays describing how to draw columns (arrays: [label, sort_option, orderID, data type])
   * @param tableCode  - the code between { and } that writes the table rows.
   */
  public void sortTable(String id, String width, Boolean numbered, Boolean colored, Object[] colDef,PalioCode tableCode) throws PalioException {
    getForm().getScript("sorttable.js");
    getForm().getScript("date.js");
    PrintWriter out = Instance.getCurrent().getWriter();
    out.write(sortTableHeader(id, width, numbered, colored, colDef, true));
    out.write("\n</tr></thead>");
    out.write("\n<tbody class=\"sort\" id=\"");
    out.write(id);
    out.write("\">");
    PalioCompiler.execute(tableCode.code);
    out.write("\n</tbody>");
    out.write("\n</table>");
  }

  /**
   * Build default header for sort table. PArameter <b>numbered</b> works.
   */
  private String sortTableHeader(String id, String width, boolean numbered, boolean colored, Object[] colDef, boolean shortV) {
    StringBuilder str = new StringBuilder(4096);
    str.append("\n<table class=\"sort\" width=\"").append(width).append("\">");
    str.append("\n<thead class=\"sort\">\n<tr>");
    String mode;
    if (numbered) {
      mode = "L";
      str.append("\n<th>");
      str.append(getModuleTranslation("Table.OrderNumberHeader"));
      str.append("</th>");
    } else
      mode = "N";

    for (int i = 0; i < colDef.length; i++) {
      Object[] row = (Object[]) colDef[i];
      str.append("\n<th>");
      if ((Boolean) row[1]) {
        // order sort
        String dataFormat = Time.defaultFormat();
        str.append("<a href=\"\" onclick=\"this.blur();");
        str.append(" return sortTable('").append(id).append("',").append(numbered ? i + 1 : i);
        if (shortV) {
          str.append(",'").append(mode).append("',").append(row[2]).append(",'").append(row[3]);
        } else {
          str.append(",'").append(mode).append("',").append(row[2]).append(",'").append(row[5]);
        }
        str.append("','").append(dataFormat).append("',").append(colored).append(")\" title=\"").append(row[0]).append("\">");
        str.append('\n').append(row[0]);
        str.append("</a>");
      } else {
        str.append('\n').append(row[0]);
      }
      str.append("\n</th>");
    }
    return str.toString();

  }

  // ----------------------------------------------------------------  TAB PANE


  public String tabCSS(String width, String fontSize) throws IOException {
    return tabCSS("#cccccc", "black", "#333333", "#999999", "black", "white", "black", null, fontSize, width);
  }


  /**
   * Returns CSS for TabbedPane
   * @param bgColor
   * @param textColor
   * @param borderColor
   * @param dBgColor
   * @param dTextColor
   * @param aBgColor
   * @param aTextColor
   * @param bodyBgColor
   * @param fontSize
   * @param width exmaple "100%"
   * @return CSS for TabbedPane
   */

  public static String tabCSS(String bgColor, String textColor, String borderColor, String dBgColor, String dTextColor, String aBgColor, String aTextColor, String bodyBgColor, String fontSize, String width) throws IOException {
    InputStream in = run.class.getResourceAsStream("resources/css/tabbedPane.css");
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    StringBuilder strBuffer = new StringBuilder(1536);
    String str;
    while ((str = br.readLine()) != null) {
      strBuffer.append(str).append('\n');
    }
    str = strBuffer.toString();
    br.close();
    str = str.replaceAll("\\{BGCOLOR\\}", bgColor);
    str = str.replaceAll("\\{TEXTCOLOR\\}", textColor);
    str = str.replaceAll("\\{BORDERCOLOR\\}", borderColor);
    str = str.replaceAll("\\{DBGCOLOR\\}", dBgColor);
    str = str.replaceAll("\\{DTEXTCOLOR\\}", dTextColor);
    str = str.replaceAll("\\{ABGCOLOR\\}", aBgColor);
    str = str.replaceAll("\\{ATEXTCOLOR\\}", aTextColor);
    str = str.replaceAll("\\{WIDTH\\}", width);
    str = str.replaceAll("\\{FONTSIZE\\}", fontSize);
    if (bodyBgColor != null) {
      str = str.replaceAll("\\{BODYBGCOLOR\\}", "background-color: " + bodyBgColor + ';');
    } else {
      str = str.replaceAll("\\{BODYBGCOLOR\\}", "");
    }
    return str;
  }

	  /**
	   * @param current
	   * @param code
	   * @throws PalioException
	   * @deprecated
	   */
  @Deprecated
  public static void createTabs(Long current, PalioCode code) throws PalioException {
  	getForm().makeTabs(current.intValue(), code);
  }

  public static void createTabs(String currentLabel, PalioCode code) throws PalioException {
  	getForm().makeTabs(currentLabel,code);
  }

  public static void addTab(String label, String link, Boolean active) {
  	getForm().addTab(label, link, active);
  }

  public static void createTabBody(@PalioParam(language = PalioParamLanguage.HTML) PalioCode code) throws PalioException {
    PrintWriter out = Instance.getCurrent().getWriter();
    out.write("<div class=\"page-content\">\n");
    PalioCompiler.execute(code.code);
    out.write("\n</div>");

  }


  // ----------------------------------------------------------------  FORMS

  // ----------------------------------------------------------------  CREATE FORM

  public static void createForm(String formName, String formID, String URL, String defaultInputClass, String defaultButtonClass,
                                @PalioParam(language = PalioParamLanguage.HTML) PalioCode formCode,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode validationCode) throws IOException, PalioException {
    getForm().createForm(formName, formID, URL, defaultInputClass, defaultButtonClass, null, formCode, validationCode, null, false, false, true);
  }

  public static void createForm(String formName, String formID, String URL, String defaultInputClass, String defaultButtonClass, @PalioParam(language = PalioParamLanguage.HTML) String additionalCode,
                                @PalioParam(language = PalioParamLanguage.HTML) PalioCode formCode,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode validationCode,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode postValidationCode) throws IOException, PalioException {
    getForm().createForm(formName, formID, URL, defaultInputClass, defaultButtonClass, additionalCode, formCode, validationCode, postValidationCode, false, false, true);
  }

  public static void createUploadForm(String formName, String formID, String URL, String defaultInputClass, String defaultButtonClass,
                                      @PalioParam(language = PalioParamLanguage.HTML) PalioCode formCode,
                                      @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode validationCode) throws IOException, PalioException {
    getForm().createForm(formName, formID, URL, defaultInputClass, defaultButtonClass, null, formCode, validationCode, null, false, true, false);
  }

  public static void createSearchForm(String formName, String formID, String URL, String defaultInputClass, String defaultButtonClass,
                                      @PalioParam(language = PalioParamLanguage.HTML) PalioCode formCode,
                                      @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode validationCode) throws IOException, PalioException {
    getForm().createForm(formName, formID, URL, defaultInputClass, defaultButtonClass, null, formCode, validationCode, null, true, false, true);
  }

  public static void createSearchForm(String formName, String formID, String URL, String defaultInputClass, String defaultButtonClass,
                                      @PalioParam(language = PalioParamLanguage.HTML) PalioCode formCode,
                                      @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode validationCode,
                                      Boolean allowEmpty) throws IOException, PalioException {
    getForm().createForm(formName, formID, URL, defaultInputClass, defaultButtonClass, null, formCode, validationCode, null, true, false, allowEmpty);
  }

  // ----------------------------------------------------------------  INPUT FIELDS

  /**
   * Tworzy &lt;input type="file" name="File" ...&gt;
   * @throws IOException
   * @throws PalioException
   */
  public static void uploadField() throws IOException, PalioException {
    getForm().uploadField("File", null, null, null, false, null, null, null, null);
  }

  /**
   * Tworzy &lt;input type="file" name="File" ...&gt;
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void uploadField(Boolean notNull, String label) throws IOException, PalioException {
    getForm().uploadField("File", null, null, null, notNull != null && notNull, null, null, label != null ? label : "File", null);
  }

  /**
   * Tworzy &lt;input type="file" name="{name}" ...&gt;
   * @param name
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void uploadField(String name, Boolean notNull, String label) throws IOException, PalioException {
    if (name == null) {
      throw new NullPointerException("name");
    }
    getForm().uploadField(name, null, null, null, notNull != null && notNull, null, null, label != null ? label : "File", null);
  }

  public static void uploadField(String name, Boolean notNull, String label, Long size) throws IOException, PalioException {
    if (name == null) {
      throw new NullPointerException("name");
    }
    getForm().uploadField(name, null, null, null, notNull != null && notNull, null, null, label != null ? label : "File", size != null ? "size=\"" + size + '"' : null);
  }

  /**
   * Tworzy &lt;input type="text" name="{name}" value="{value}" ...&gt;
   * @param name
   * @param value
   * @throws IOException
   * @throws PalioException
   */
  public static void textField(String name, String value) throws IOException, PalioException {
    getForm().textField(name, value, null, null, false, null, null, null, null, null, null, null);
  }

  public static void textField(String name, String value, Long maxLength) throws IOException, PalioException {
    getForm().textField(name, value, null, null, false, null, null, null, maxLength, null, null, null);
  }

  public static void textField(String name, String value, Long maxLength, Boolean notNull, String label) throws IOException, PalioException {
    getForm().textField(name, value, null, null, notNull, null, null, label, maxLength, null, null, null);
  }

  public static void textField(String name, String value, Boolean notNull, String label) throws IOException, PalioException {
    getForm().textField(name, value, null, null, notNull, null, null, label, null, null, null, null);
  }

  public static void textField(String name, String value, Long maxLength, Boolean notNull, String label, String regexp) throws IOException, PalioException {
    getForm().textField(name, value, null, null, notNull, null, null, label, maxLength, regexp, null, null);
  }

  public static void textField(String name, String value, Long maxLength, Boolean notNull, String label, String regexp, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    getForm().textField(name, value, null, null, notNull, null, null, label, maxLength, regexp, additionalCode, null);
  }

  public static void textField(String name, String value, Long maxLength, Boolean notNull, String label, String regexp,
                               @PalioParam(language = PalioParamLanguage.HTML)String additionalCode,
                               @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) PalioCode validationCode)
      throws IOException, PalioException {
    getForm().textField(name, value, null, null, notNull, null, null, label, maxLength, regexp, additionalCode, validationCode);
  }

  public static void emailField(String name, String value, Long maxLength, Boolean notNull, String label) throws IOException, PalioException {
    String regexp = "/^[\\w-_\\.+]+@([\\w-_]+\\.)+[\\w-_]{2,}$/";
    getForm().textField(name, value, null, null, notNull, null, null, label, maxLength, regexp, null, null);
  }

  public static void postCodeField(String name, String value, Boolean notNull, String label) throws IOException, PalioException {
    String regexp = "/^[0-9]{2}-[0-9]{3}$/";
    getForm().textField(name, value, null, null, notNull, null, null, label, 6L, regexp, null, null);
  }

  public static void peselField(String name, String value, Boolean notNull, String label, String id, String cssClass, String onBlur, String onFocus, String additionalCode)
      throws IOException, PalioException {
    getForm().peselField(name, value, id, cssClass, notNull, onBlur, onFocus, label, additionalCode);
  }

  /**
   * {parameter-value:id short string}; {parameter-value:css_class short string}; {parameter-value:on_focus short string}; {parameter-value:on_blur short string};
   * @param name
   * @param value
   * @param params - max_length +long; not_null +boolean; label +string; regexp +string; additional_code ?html; validation_code ?javascript
   * @throws IOException
   * @throws PalioException
   */
  public static void textField(String name, String value, Map params) throws IOException, PalioException {
    Long maxLength = (Long) params.get("max_length");
    Boolean notNull = (Boolean) params.get("not_null");
    String label = (String) params.get("label");
    String regexp = (String) params.get("regexp");
    String id = (String) params.get("id");
    String cssClass = (String) params.get("css_class");
    String onBlur = (String) params.get("on_blur");
    String onFocus = (String) params.get("on_focus");
    String additionalCode = (String) params.get("additional_code");
    PalioCode validationCode = (PalioCode) params.get("validation_code");
    getForm().textField(name, value, id, cssClass, notNull, onBlur, onFocus, label, maxLength, regexp, additionalCode, validationCode);
  }

  /**
   * {parameter-value:id short string}; {parameter-value:css_class short string}; {parameter-value:on_focus short string}; {parameter-value:on_blur short string};
   * @param name
   * @param value
   * @param maxLength
   * @param notNull
   * @param label
   * @param regexp
   * @param id
   * @param cssClass
   * @param onBlur
   * @param onFocus
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void textField(String name, String value, Long maxLength, Boolean notNull, String label, String regexp, String id, String cssClass, String onBlur, String onFocus,
                               @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    getForm().textField(name, value, id, cssClass, notNull, onBlur, onFocus, label, maxLength, regexp, additionalCode, null);
  }

  /**
   * {parameter-value:id short string}; {parameter-value:css_class short string}; {parameter-value:on_focus short string}; {parameter-value:on_blur short string};
   * @param name
   * @param value
   * @param maxLength
   * @param notNull
   * @param label
   * @param regexp
   * @param id
   * @param cssClass
   * @param onBlur
   * @param onFocus
   * @param additionalCode
   * @param validationCode
   * @throws IOException
   * @throws PalioException
   */
  public static void textField(String name, String value, Long maxLength, Boolean notNull, String label, String regexp, String id, String cssClass, String onBlur, String onFocus,
                               @PalioParam(language = PalioParamLanguage.HTML)String additionalCode, PalioCode validationCode)
      throws IOException, PalioException {
    getForm().textField(name, value, id, cssClass, notNull, onBlur, onFocus, label, maxLength, regexp, additionalCode, validationCode);
  }

  /**
   *
   * @param value
   * @param maxLength
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void loginField(String value, Long maxLength, String label) throws IOException, PalioException {
    getForm().passwordField("_UserName", value, null, null, label, maxLength, false, null, false);
  }

  /**
   * @param value
   * @param maxLength
   * @param label
   * @param autocomplete
   * @throws IOException
   * @throws PalioException
   */
  public static void loginField(String value, Long maxLength, String label, Boolean autocomplete) throws IOException, PalioException {
    getForm().passwordField("_UserName", value, null, null, label, maxLength, false, null, autocomplete);
  }

  public static void loginField(String value, Long maxLength, String label, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    getForm().passwordField("_UserName", value, id, cssClass, label, maxLength, false, additionalCode, false);
  }

  /**
   * @param value
   * @param maxLength
   * @param label
   * @param id
   * @param cssClass
   * @param additionalCode
   * @param autocomplete
   * @throws IOException
   * @throws PalioException
   */
  public static void loginField(String value, Long maxLength, String label, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode, Boolean autocomplete)
      throws IOException, PalioException {
    getForm().passwordField("_UserName", value, id, cssClass, label, maxLength, false, additionalCode, autocomplete);
  }

  public static void passwordField(Long maxLength, String label) throws IOException, PalioException {
    getForm().passwordField("_Password", null, null, null, label, maxLength, true, null, false);
  }

  /**
   * @param maxLength
   * @param label
   * @param autocomplete
   * @throws IOException
   * @throws PalioException
   */
  public static void passwordField(Long maxLength, String label, Boolean autocomplete) throws IOException, PalioException {
    getForm().passwordField("_Password", null, null, null, label, maxLength, true, null, autocomplete);
  }

  public static void passwordField(Long maxLength, String label, String name) throws IOException, PalioException {
    getForm().passwordField(name, null, null, null, label, maxLength, true, null, false);
  }

  /**
   * @param maxLength
   * @param label
   * @param name
   * @param autocomplete
   * @throws IOException
   * @throws PalioException
   */
  public static void passwordField(Long maxLength, String label, String name, Boolean autocomplete) throws IOException, PalioException {
    getForm().passwordField(name, null, null, null, label, maxLength, true, null, autocomplete);
  }

  public static void passwordField(Long maxLength, String label, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    getForm().passwordField("_Password", null, id, cssClass, label, maxLength, true, additionalCode, false);
  }

  /**
   * @param maxLength
   * @param label
   * @param id
   * @param cssClass
   * @param additionalCode
   * @param autocomplete
   * @throws IOException
   * @throws PalioException
   */
  public static void passwordField(Long maxLength, String label, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode, Boolean autocomplete)
      throws IOException, PalioException {
    getForm().passwordField("_Password", null, id, cssClass, label, maxLength, true, additionalCode, autocomplete);
  }

  /**
   * edytor daty w domyslnym formacie instancji
   * @param name
   * @param value
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public void dateField(String name, Date value, String label) throws IOException, PalioException {
    getForm().dateField(name, value, null, null, null, null, false, null, null, label, instance.getStringDateFormat(), null);
  }

  /**
   * edytor daty w domyslnym formacie instancji
   * @param name
   * @param value
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public void dateField(String name, Date value, Boolean notNull, String label) throws IOException, PalioException {
    getForm().dateField(name, value, null, null, null, null, notNull, null, null, label, instance.getStringDateFormat(), null);
  }

  /**
   * Edytor daty, przyjmuje 2 parametry graniczne
   * @param name
   * @param value
   * @param notNull
   * @param label
   * @param after
   * @param before
   * @throws IOException
   * @throws PalioException
   */
  public void dateField(String name, Date value, Boolean notNull, String label, Date after, Date before) throws IOException, PalioException {
    getForm().dateField(name, value, after, before, null, null, notNull, null, null, label, instance.getStringDateFormat(), null);
  }

  /**
   *  edytor daty z formatem waznym
   * @param name
   * @param value
   * @param notNull
   * @param label
   * @param after
   * @param before
   * @param dateFormat

   * @throws IOException
   * @throws PalioException
   */
  public static void dateField(String name, Date value, Boolean notNull, String label, Date after, Date before, String dateFormat,    @PalioParam(language = PalioParamLanguage.HTML)String additionalCode) throws IOException, PalioException {

    getForm().dateField(name, value, after, before, null, null, notNull, null, null, label, dateFormat, additionalCode);
  }


  public void calendarField(String name, Date value, String label) throws IOException, PalioException {
    getForm().calendarField(name, value, null, null, null, null, false, null, null, label, instance.getStringDateFormat(), null);
  }

  public void calendarField(String name, Date value, Boolean notNull, String label) throws IOException, PalioException {
    getForm().calendarField(name, value, null, null, null, null, notNull, null, null, label, instance.getStringDateFormat(), null);
  }

  public void calendarField(String name, Date value, Boolean notNull, String label, Date after, Date before) throws IOException, PalioException {
    getForm().calendarField(name, value, after, before, null, null, notNull, null, null, label, instance.getStringDateFormat(), null);
  }

  public static void calendarField(String name, Date value, Boolean notNull, String label, Date after, Date before, String dateFormat, @PalioParam(language = PalioParamLanguage.HTML) String additionalCode)
      throws IOException, PalioException {
    getForm().calendarField(name, value, after, before, null, null, notNull, null, null, label, dateFormat, additionalCode);
  }

  /**
   * {parameter-value:id short string}; {parameter-value:css_class short string}; {parameter-value:on_focus short string}; {parameter-value:on_blur short string};
   * @param name
   * @param value
   * @param params - not_null +boolean; label +string; date_format +string; after +date; before +date; id +string; css_class +string; on_focus +string; on_blur +string; additional_code ?html
   * @throws IOException
   * @throws PalioException
   */
  public void calendarField(String name, Date value, Map params) throws IOException, PalioException {
    Boolean notNull = (Boolean) params.get("not_null");
    String label = (String) params.get("label");
    Date after = (Date) params.get("after");
    Date before = (Date) params.get("before");
    String dateFormat = (params.get("date_format") != null) ? (String) params.get("date_format") : instance.getStringDateFormat();
    String id = (String) params.get("id");
    String cssClass = (String) params.get("css_class");
    String onBlur = (String) params.get("on_blur");
    String onFocus = (String) params.get("on_focus");
    String additionalCode = (String) params.get("additional_code");
    getForm().calendarField(name, value, after, before, id, cssClass, notNull, onBlur, onFocus, label, dateFormat, additionalCode);
  }

  /**
   * {parameter-value:id short string}; {parameter-value:css_class short string}; {parameter-value:on_focus short string}; {parameter-value:on_blur short string};
   * @param name
   * @param value
   * @param notNull
   * @param label
   * @param after
   * @param before
   * @param dateFormat
   * @param id
   * @param cssClass
   * @param onBlur
   * @param onFocus
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void calendarField(String name, Date value, Boolean notNull, String label, Date after, Date before, String dateFormat, String id, String cssClass, String onBlur,
                                   String onFocus, @PalioParam(language = PalioParamLanguage.HTML) String additionalCode)
      throws IOException, PalioException {

    getForm().calendarField(name, value, after, before, id, cssClass, notNull, onBlur, onFocus, label, dateFormat, additionalCode);
  }


  /**
   * {parameter-item #long}; {parameter-item #string}
   * @param name
   * @param value
   * @param options
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Collection options) throws IOException, PalioException {

    getForm().dropList(name, value, null, null, false, null, null, options, null);

  }


  public static void dropList(String name, Object value, Collection options, Boolean notNull, String label, String firstObjectName, Object firstObjectValue)
      throws IOException, PalioException {

    getForm().dropList(name, value, null, null, notNull, null, label, options, null, firstObjectName, firstObjectValue);
  }


  /**
   * {parameter-item #long}; {parameter-item #string}
   * @param name
   * @param value
   * @param options
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Collection options, Boolean notNull, String label) throws IOException, PalioException {

    getForm().dropList(name, value, null, null, notNull, null, label, options, null);

  }

  /**
   * {parameter-item #long}; {parameter-item #string}
   * @param name
   * @param value
   * @param options
   * @param notNull
   * @param label
   * @param id
   * @param cssClass
   * @param onChange
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Collection options, Boolean notNull, String label, String id, String cssClass, String onChange, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {

    getForm().dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode);

  }

  /**
   * {parameter-item #long}; {parameter-item #string}
   * @param name
   * @param value
   * @param options
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Object[] options) throws IOException, PalioException {

    getForm().dropList(name, value, null, null, false, null, null, options, null);

  }

  /**
   * {parameter-item #long}; {parameter-item #string}
   * @param name
   * @param value
   * @param options
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Object[] options, Boolean notNull, String label) throws IOException, PalioException {
    getForm().dropList(name, value, null, null, notNull, null, label, options, null);
  }

  /**
   * {parameter-item #long}; {parameter-item #string}
   * @param name
   * @param value
   * @param options
   * @param notNull
   * @param label
   * @param id
   * @param cssClass
   * @param onChange
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Object[] options, Boolean notNull, String label, String id, String cssClass, String onChange,
                              @PalioParam(language = PalioParamLanguage.HTML)String additionalCode) throws IOException, PalioException {

    getForm().dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode);
  }

  public static void dropList(String name, Object value, Collection options, String firstObjectName, Object firstObjectValue) throws IOException, PalioException {
    getForm().dropList(name, value, null, null, false, null, null, options, null, firstObjectName, firstObjectValue);
  }


  /**
   * {parameter-item +string}
   * @param name
   * @param value
   * @param options
   * @param params - not_null +boolean; label +string; id +string; css_class +string; on_change ?javascript; additional_code ?html;
   * first_object_name; first_object_value
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Collection options, Map params) throws IOException, PalioException {
    Boolean notNull = (Boolean) params.get("not_null");
    String label = (String) params.get("label");
    String id = (String) params.get("id");
    String cssClass = (String) params.get("css_class");
    String onChange = (String) params.get("on_change");
    String additionalCode = (String) params.get("additional_code");
    String firstObjectName = (String) params.get("first_object_name");
    Object firstObjectValue = params.get("first_object_value");
    getForm().dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode, firstObjectName, firstObjectValue);

  }

  public static void dropList(String name, Object value, Collection options, Boolean notNull, String label, String id, String cssClass, String onChange,
                              @PalioParam(language = PalioParamLanguage.HTML)String additionalCode, String firstObjectName, Object firstObjectValue)
      throws IOException, PalioException {

    getForm().dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode, firstObjectName, firstObjectValue);

  }

  public static void dropList(String name, Object value, Object[] options, String firstObjectName, Object firstObjectValue) throws IOException, PalioException {
    getForm().dropList(name, value, null, null, false, null, null, options, null, firstObjectName, firstObjectValue);
  }

  public static void dropList(String name, Object value, Object[] options, Boolean notNull, String label, String firstObjectName, Object firstObjectValue) throws IOException, PalioException {
    getForm().dropList(name, value, null, null, notNull, null, label, options, null, firstObjectName, firstObjectValue);
  }

  /**
   * @param name
   * @param value
   * @param options
   * @param params - not_null +boolean; label +string; id +string; css_class +string; on_change ?javascriptl; additional_code ?html;
   * first_object_name; first_object_value
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Object[] options, Map params) throws IOException, PalioException {
    Boolean notNull = (Boolean) params.get("not_null");
    String label = (String) params.get("label");
    String id = (String) params.get("id");
    String cssClass = (String) params.get("css_class");
    String onChange = (String) params.get("on_change");
    String additionalCode = (String) params.get("additional_code");
    String firstObjectName = (String) params.get("first_object_name");
    Object firstObjectValue = params.get("first_object_value");
    getForm().dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode, firstObjectName, firstObjectValue);
  }

  /**
   * @param name
   * @param value
   * @param options
   * @param notNull
   * @param label
   * @param id
   * @param cssClass
   * @param onChange
   * @param additionalCode
   * @param firstObjectName
   * @param firstObjectValue
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object value, Object[] options, Boolean notNull, String label, String id, String cssClass, String onChange,
                              @PalioParam(language = PalioParamLanguage.HTML)String additionalCode, String firstObjectName, Object firstObjectValue)
      throws IOException, PalioException {

    getForm().dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode, firstObjectName, firstObjectValue);

  }

  /**
   *
   * @param name
   * @param selected
   * @param options
   * @param rows
   * @throws IOException
   * @throws PalioException
   */
  public static void multipleDropList(String name, Object[] selected, Collection options, Long rows) throws IOException, PalioException {
    if (rows == null) {
      rows = 5L;
    }
    getForm().multipleDropList(name, selected, rows, null, null, false, null, null, options, null);
  }

  /**
   *
   * @param name
   * @param selected
   * @param options
   * @param rows
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void multipleDropList(String name, Object[] selected, Collection options, Long rows, Boolean notNull, String label)
      throws IOException, PalioException {
    if (rows == null) {
      rows = 5L;
    }
    getForm().multipleDropList(name, selected, rows, null, null, notNull, null, label, options, null);
  }


  /**
   *
   * @param name
   * @param selected
   * @param options
   * @param rows
   * @param notNull
   * @param label
   * @param id
   * @param cssClass
   * @param onChange
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void multipleDropList(String name, Object[] selected, Collection options, Long rows, Boolean notNull, String label, String id, String cssClass, String onChange,
                                      @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    if (rows == null) {
      rows = 5L;
    }
    getForm().multipleDropList(name, selected, rows, id, cssClass, notNull, onChange, label, options, additionalCode);
  }

  /**
   *
   * @param name
   * @param selected
   * @param options
   * @param rows
   * @throws IOException
   * @throws PalioException
   */
  public static void dropList(String name, Object[] selected, Object[] options, Long rows) throws IOException, PalioException {
    if (rows == null) {
      rows = 5L;
    }
    getForm().multipleDropList(name, selected, rows, null, null, false, null, null, options, null);
  }

  /**
   *
   * @param name
   * @param selected
   * @param options
   * @param rows
   * @param notNull
   * @param label
   * @throws IOException
   * @throws PalioException
   */
  public static void multipleDropList(String name, Object[] selected, Object[] options, Long rows, Boolean notNull, String label) throws IOException, PalioException {
    if (rows == null) {
      rows = 5L;
    }
    getForm().multipleDropList(name, selected, rows, null, null, notNull, null, label, options, null);
  }

  /**
   *
   * @param name
   * @param selected
   * @param options
   * @param rows
   * @param notNull
   * @param label
   * @param id
   * @param cssClass
   * @param onChange
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void multipleDropList(String name, Object[] selected, Object[] options, Long rows, Boolean notNull, String label, String id, String cssClass, String onChange,
                                      @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    if (rows == null) {
      rows = 5L;
    }
    getForm().multipleDropList(name, selected, rows, id, cssClass, notNull, onChange, label, options, additionalCode);
  }




  // ----------------------------------------------------------------  CHECK BOX & CO



  public static void checkBox(String name, Object value, Boolean checked) throws IOException, PalioException {
    getForm().CheckBox(name, value, null, checked, null);
  }

  public static void checkBox(String name, Object value, Boolean checked, String id, @PalioParam(language = PalioParamLanguage.HTML) String additionalCode) throws IOException, PalioException {
    getForm().CheckBox(name, value, id, checked, additionalCode);
  }

  public static void checkBoxes(String name, Object[] selected, Collection options, String template) throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, null, template, false, null, null, options, null);
  }

  /**
   * {parameter-value:id short string}
   * @param name
   * @param selected
   * @param options
   * @param template code to generate check boxes
   * @param id
   * @param onClick
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void checkBoxes(String name, Object[] selected, Collection options, String template, String id,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick,
                                @PalioParam(language = PalioParamLanguage.HTML) String additionalCode)
      throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, id, template, false, onClick, null, options, additionalCode);
  }

  public static void checkBoxes(String name, Object[] selected, Object[] options, String template) throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, null, template, false, null, null, options, null);
  }

  /**
   * {parameter-value:id short string}
   * @param name
   * @param selected
   * @param options
   * @param template code to generate check boxes
   * @param id
   * @param onClick
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void checkBoxes(String name, Object[] selected, Object[] options, String template, String id,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick,
                                @PalioParam(language = PalioParamLanguage.HTML) String additionalCode)
      throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, id, template, false, onClick, null, options, additionalCode);
  }


  public static void checkBoxes(String name, Object[] selected, Collection options, String template, Boolean notNull, String label) throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, null, template, notNull, null, label, options, null);
  }

  /**
   * {parameter-value:id short string}
   * @param name
   * @param selected
   * @param options
   * @param template code to generate check boxes
   * @param notNull
   * @param label
   * @param id
   * @param onClick
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void checkBoxes(String name, Object[] selected, Collection options, String template, Boolean notNull, String label, String id,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick, @PalioParam(language = PalioParamLanguage.HTML) String additionalCode)
      throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, id, template, notNull, onClick, label, options, additionalCode);
  }

  public static void checkBoxes(String name, Object[] selected, Object[] options, String template, Boolean notNull, String label) throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, null, template, notNull, null, label, options, null);
  }

  /**
   * {parameter-value:id short string}
   * @param name
   * @param selected
   * @param options
   * @param template code to generate check boxes
   * @param notNull
   * @param label
   * @param id
   * @param onClick
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void checkBoxes(String name, Object[] selected, Object[] options, String template, Boolean notNull, String label, String id,
                                @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    getForm().CheckBoxes(name, selected, id, template, notNull, onClick, label, options, additionalCode);
  }

  public static void radioButtons(String name, Object value, Collection options, String template) throws IOException, PalioException {
    getForm().RadioButtons(name, value, null, template, false, null, null, options, null);
  }

  public static void radioButtons(String name, Object value, Collection options, String template, Boolean notNull, String label) throws IOException, PalioException {
    getForm().RadioButtons(name, value, null, template, notNull, null, label, options, null);
  }

  /**
   * {parameter-value:id short string}
   * @param name
   * @param value
   * @param options
   * @param template
   * @param notNull
   * @param label
   * @param id
   * @param onClick
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void radioButtons(String name, Object value, Collection options, String template, Boolean notNull, String label, String id,
                                  @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick,
                                  @PalioParam(language = PalioParamLanguage.HTML) String additionalCode) throws IOException, PalioException {
    getForm().RadioButtons(name, value, id, template, notNull, onClick, label, options, additionalCode);
  }

  public static void radioButtons(String name, Object value, Object[] options, String template) throws IOException, PalioException {
    getForm().RadioButtons(name, value, null, template, false, null, null, options, null);
  }

  public static void radioButtons(String name, Object value, Object[] options, String template, Boolean notNull, String label) throws IOException, PalioException {
    getForm().RadioButtons(name, value, null, template, notNull, null, label, options, null);
  }

  /**
   * {parameter-value:id short string}
   * @param name
   * @param value
   * @param options
   * @param template
   * @param notNull
   * @param label
   * @param id
   * @param onClick
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void radioButtons(String name, Object value, Object[] options, String template, Boolean notNull, String label, String id,
                                  @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick,
                                  @PalioParam(language = PalioParamLanguage.HTML)String additionalCode) throws IOException, PalioException {
    getForm().RadioButtons(name, value, id, template, notNull, onClick, label, options, additionalCode);
  }

  // -------------------------------------------------------------- TEXT AREA

  /**
   *
   * @param name
   * @param value
   * @throws IOException
   * @throws PalioException
   */
  public static void textArea(String name, String value) throws IOException, PalioException {
    getForm().textArea(name, value, null, null, false, null, null, 8L, 30L, null);

  }

  /**
   *
   * @param name
   * @param value
   * @param maxLength
   * @param rows
   * @param cols
   * @throws IOException
   * @throws PalioException
   */
  public static void textArea(String name, String value, Long maxLength, Long rows, Long cols) throws IOException, PalioException {
    getForm().textArea(name, value, null, null, false, null, maxLength, rows, cols, null);

  }

  /**
   *
   * @param name
   * @param value
   * @param maxLength
   * @param rows
   * @param cols
   * @param id
   * @param cssClass
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void textArea(String name, String value, Long maxLength, Long rows, Long cols, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException {
    getForm().textArea(name, value, id, cssClass, false, null, maxLength, rows, cols, additionalCode);

  }


  // -------------------------------------------------------------- MISC FIELDS

  public void numericField(String name, BigDecimal value, String label) throws IOException, PalioException {
    NumberFormat format = NumberFormat.getNumberInstance(instance.getLocale());
    getForm().numericField(name, value, null, null, false, null, null, label, null, format, null, null, null);
  }

  // ----------------------------------------------------------------  BUTTONS


  public static void submitButton(String name, String value) throws IOException, PalioException {
    getForm().submitButton(name, value, null, null, null);
  }

  public static void submitButtonAutoHide(String name, String value) throws IOException, PalioException {
    getForm().submitButton(name, value, null, null, "onclick=\"this.disabled=true;\"");
  }

  public static void submitButton(String name, String value, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode) throws IOException, PalioException {
    getForm().submitButton(name, value, id, cssClass, additionalCode);
  }

  public static void resetButton(String name, String value) throws IOException, PalioException {
    getForm().resetButton(name, value, null, null, null);
  }

  /**
   *
   * @param name
   * @param value
   * @param id
   * @param cssClass
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void resetButton(String name, String value, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode) throws IOException, PalioException {
    getForm().resetButton(name, value, id, cssClass, additionalCode);
  }

  public static void simpleButton(String name, String value, @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick) throws IOException, PalioException {
    getForm().simpleButton(name, value, null, null, onClick, null);
  }

  /**
   *
   * @param name
   * @param value
   * @param onClick
   * @param id
   * @param cssClass
   * @param additionalCode
   * @throws IOException
   * @throws PalioException
   */
  public static void simpleButton(String name, String value, @PalioParam(language = PalioParamLanguage.JAVA_SCRIPT) String onClick, String id, String cssClass, @PalioParam(language = PalioParamLanguage.HTML)String additionalCode) throws IOException, PalioException {
    getForm().simpleButton(name, value, id, cssClass, onClick, additionalCode);
  }


  public static Date toDate(String fieldName) {
    StringBuilder buf = new StringBuilder(512);
    buf.append(Palio.getParam(fieldName + "_day")).append('-').append(Palio.getParam(fieldName + "_mon")).append('-').append(Palio.getParam(fieldName + "_year"));
    return Palio.toDate(buf.toString());
  }


  public static Date toDate(String fieldName, String dateFormat) {
    StringBuilder buf = new StringBuilder(512);
    char temp = ' ';
    CharacterIterator it = new StringCharacterIterator(dateFormat);
    for (char ch = it.first(); ch != CharacterIterator.DONE; ch = it.next()) {
      if (temp != ch) {
        temp = ch;
        switch (temp) {
          case 'y':
            buf.append(Palio.getParam(fieldName + "_year"));
            break;
          case 'M':
            buf.append(Palio.getParam(fieldName + "_mon"));
            break;
          case 'd':
            buf.append(Palio.getParam(fieldName + "_day"));
            break;
          case 'h':
          case 'H':
            buf.append(Palio.getParam(fieldName + "_hour"));
            break;
          case 'm':
            buf.append(Palio.getParam(fieldName + "_minutes"));
            break;
          case 's':
            buf.append(Palio.getParam(fieldName + "_secs"));
            break;
          case 'b':
            break;
          default:
            buf.append(temp);
            break;
        }
      }
    }
    return Palio.toDate(buf.toString(), dateFormat);
  }


  // ----------------------------------------------------------------  TREE

  public static void simpleTree(String paramName, List list, Object[] icons, Long iconWidth, PalioCode code) throws PalioException {
    simpleTree(paramName, list, null, icons, iconWidth, null , code);
  }
  /**
   *
   * @param paramName param in which to put the element
   * @param list list of element entry for this table [id, parent_id, data]: <br>
   *     id - global id of the element <br>
   *     parent_id - global id of the element parent or null for the root <br>
   *     data - user data <br>
   *     significant order of the elements in the list<br>
   * @param firstElementID  - the element to display in the tree; NULL means: ALL list elements should be displayed <br>
   * @param icons   - icons: [0] - beam, [1] - corner, [2] - expand, [3] - empty; can be NULL <br>
   * @param iconWidth - icon width; NULL means 22 <br>
   * @param code - element's data; the element for which this code is running is stored in the uni-param named <br>
   *                <b>paramName</b>.
   * @throws PalioException
   */
  public static void simpleTree(String paramName, List list, Long firstElementID, Object[] icons, Long iconWidth, PalioCode code) throws PalioException {
    simpleTree(paramName, list, firstElementID, icons, iconWidth, null , code);
  }

  /**
   *
   * @param paramName param in which to put the element
   * @param list list of element entry for this table [id, parent_id, data]: <br>
   *     id - global id of the element <br>
   *     parent_id - global id of the element parent or null for the root <br>
   *     data - user data <br>
   *     significant order of the elements in the list<br>
   * @param firstElementID  - the element to display in the tree; NULL means: ALL list elements should be displayed <br>
   * @param icons   - icons: [0] - beam, [1] - corner, [2] - expand, [3] - empty; can be NULL <br>
   * @param iconWidth - icon width; NULL means 22 <br>
   * @param hasChildrenParamName - if not null a Boolean value will be set under this name denoting whether table element has any children <br>
   * @param code - element's data; the element for which this code is running is stored in the uni-param named <br>
   *                <b>paramName</b>.
   * @throws PalioException
   */
  public static void simpleTree(String paramName, List<Object[]> list, Long firstElementID, Object[] icons, Long iconWidth, String hasChildrenParamName, PalioCode code) throws PalioException {
    if (list == null || list.isEmpty()) return;

    LinkedList<Object[]> data = new LinkedList<Object[]>(list);
    HashSet<Object> allID = new HashSet<Object>(data.size());
    for (Object[] row : data){
      allID.add(row[0]);
    }
    Iterator i = data.iterator();
    while (i.hasNext()) {
      Object[] row = (Object[]) i.next();
      if (row[1] != null && !allID.contains(row[1])){
        row[1] = null;
      }
    }

    PrintWriter out = Instance.getCurrent().getWriter();

    if (icons == null) icons = simpleTreeDefaultIcons();
    if (iconWidth == null) iconWidth = 22L;

    out.print("<table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
    if (firstElementID != null) {
    	Object[] firstElement = treeFindElement(data, firstElementID);
    	if (firstElement != null)
    		treePrintRows(paramName, data,firstElement,new LinkedList(), out, icons, iconWidth, code, hasChildrenParamName);
    }
    else 
    	treePrintRows(paramName, data,null,new LinkedList(), out, icons, iconWidth, code, hasChildrenParamName);
    out.print("</table>");
  }

  /**
   * 0 -beam
   * 1 -corner
   * 2 -expand
   * 3 -empty
   *
   * @return
   */
  @PalioMethod(predictable=true)
  public static Object[] simpleTreeDefaultIcons() {
    return new Object[]{
            Page.resourceURL("smedia/tree-beam.gif", "image/gif"),
            Page.resourceURL("smedia/tree-corner.gif", "image/gif"),
            Page.resourceURL("smedia/tree-expand.gif", "image/gif"),
            Page.resourceURL("smedia/tree-empty.gif", "image/gif")
    };
  }

  private static Object[] treeFindElement(LinkedList elements, Object elementID){
  	if (elementID == null || elements==null) return null;
  	for (Object element : elements) {
  		Object[] e = (Object[]) element;
  		if (elementID.equals(e[0])){
  			return e;
  		}
  	}
  	return null;
  }

  /**
   *
   * @param paramName param in which to put the element
   * @param data elements [id, parent_id, data]
   * @param parent parent
   * @param depth  LinkedList<Boolean>
   * @param out
   * @param icons  simpleTreeDefaultIcons()
   * @param iconWidth
   * @param code generates element data
   * @param hasChildrenParamName (if not null) name of uni-param denoting if the element has any children
   * @throws PalioException
   */
  private static void treePrintRows(String paramName, LinkedList data, Object[] parent, LinkedList depth,
                                     PrintWriter out, Object[] icons, Long iconWidth, PalioCode code, String hasChildrenParamName) throws PalioException {
    Iterator children = treeGetChildren(data, (parent != null) ? parent[0] : null).iterator();
    if (parent != null) {
      out.print("<tr><td><table width=\"100%\" border=0 cellspacing=0 cellpadding=0><tr>");
      treePutIcons(out, depth, icons, iconWidth);
      out.print("<td>");
      Current current = Instance.getCurrent();
      current.setUniversalParam(paramName, parent);
      if (hasChildrenParamName != null) current.setUniversalParam(hasChildrenParamName,children.hasNext() ? Boolean.TRUE : Boolean.FALSE);
      PalioCompiler.execute(code.code);
      out.print("</td>");
      out.print("</tr></table></td></tr>");
    }
    while (children.hasNext()) {
      Object[] child = (Object[]) children.next();
      depth.add((children.hasNext() ? Boolean.TRUE : Boolean.FALSE));
      treePrintRows(paramName, data, child, depth, out, icons, iconWidth, code,hasChildrenParamName);
      depth.removeLast();
    }
  }

  private static void treePutIcons(PrintWriter out, LinkedList depth, Object[] icons, Long iconWidth) {
    Iterator i = depth.iterator();
    while (i.hasNext()) {
      Boolean b = (Boolean) i.next();
      out.write("<td width="+iconWidth.toString()+"><table border=0 cellspacing=0 cellpadding=0><tr><td>");
      out.write("<img border=0 hspace=0 vspace=0 src=\"");
      if (i.hasNext()) {
        out.write(b ? (String) icons[0] : (String) icons[3]);
      } else {
        out.write(b ? (String) icons[2] : (String) icons[1]);
      }
      out.write("\">");
      out.write("</td></tr></table></td>");
    }
  }

  private static LinkedList treeGetChildren(LinkedList list, Object parentId) {
    LinkedList newList = new LinkedList();
    Iterator i = list.iterator();
    while (i.hasNext()) {
      Object[] row = (Object[]) i.next();
      if (((parentId == null) && (row[1] == null)) || ((parentId != null) && parentId.equals(row[1]))) {
        newList.add(row);
        i.remove();
      }
    }
    return newList;
  }


  /**
   * Generates CODE for drawing free tree; it is like drawing a cutting off diagram (or file hierarchy) <br>
   * Each time the code is executed the element's values are stored in the universal variable list and can be retrieved by fetching the <b>data</b> java param with name equal <i>codeParamName</i>
   * The data carried by the java param is an array with 4 fields:
   * <ol>
   * <li>element data (as given in the data list)</li>
   * <li>icons array (as LinkedList) describing the level of the element (txt icon chars added simply one after another)</li>
   * <li>current depth of the element (Long)</li>.
   * <li>has children? (Boolean true if current element has children, false otherwise)</li>
   * </ol>
   *
   * @param data - list of elements; each element is defined by an array with 3 fields:
   * <ol>
   * <li>element ID (unique for this list, some unique element identifier {document parameter's value})</li>
   * <li>parent ID (glabal id)</li>
   * <li>element data (every type allowed)</li>
   * </ol>
   * @param rootId - element id of the tree root
   * @param displayRoot - if true, the root element will display in the output table
   * @param icons    - if non-nul, OVERRIDES icons defined by {@link #simpleTreeDefaultIcons}
   * @param codeParamName - name of the universal variable holding data defined above
   * @param code  - data code
   */
  public static void freeTree(LinkedList<Object[]> data, Object rootId, Boolean displayRoot, Object[] icons, String codeParamName, PalioCode code) throws PalioException {
  	freeTree(data, rootId, displayRoot, icons, codeParamName, code, false);
  }
  
  public static void freeTree(LinkedList<Object[]> data, Object rootId, Boolean displayRoot, Object[] icons, String codeParamName, PalioCode code, boolean noParentAsRoot) throws PalioException {
    if (icons == null || icons.length == 0) icons = simpleTreeDefaultIcons();
    if (data == null || data.isEmpty()) return;

    data = new LinkedList<Object[]>(data);

    if (noParentAsRoot) {
			HashSet<Object> allID = new HashSet<Object>(data.size());
			for (Object[] tmp : data){
				allID.add(tmp[0]);
			}
	    Iterator i = data.iterator();
	    while (i.hasNext()) {
	      Object[] row = (Object[]) i.next();
	      if (row[1] != null && !allID.contains(row[1])){
		      row[1] = null;
	      }
	    }
    }

    Object[] userData = new Object[4];
    Instance.getCurrent().setUniversalParam(codeParamName, userData);

    LinkedList elements;
    if (rootId != null && displayRoot) {
    	elements = new LinkedList<Object[]>();
    	Object[] row = treeFindElement(data, rootId);
    	if (row != null)
        elements.add(row);
    	
    }
    else elements = treeGetChildren(data, rootId);
    userData[1] = new LinkedList<Object[]>();

    freeTreeRows(userData, data, elements, icons, code);
  }

  private static void freeTreeRows(Object[] userData, LinkedList data, LinkedList elements, Object[] icons, PalioCode code) throws PalioException {
    Iterator i = elements.iterator();
    LinkedList currIcons = (LinkedList) userData[1];
    while (i.hasNext()) {
      Object[] row = (Object[]) i.next();
      userData[0] = row;
      LinkedList children = treeGetChildren(data, row[0]);
      userData[3] = (children.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
      currIcons.add(i.hasNext() ? icons[2] : icons[1]);
      userData[2] = (long) currIcons.size();
      PalioCompiler.execute(code.code);
      currIcons.removeLast();
      if ((Boolean) userData[3]) {
        currIcons.add(i.hasNext() ? icons[0] : icons[3]);
        freeTreeRows(userData, data, children, icons, code);
        currIcons.removeLast();
      }
    }
  }

  // ----------------------------------------------------------------  SIMPLE TEXT TREE

    private static Object[] simpleTextTreeStrings = new Object[] {
            "|&nbsp;",
            "'-",
            "|-", 
            "&nbsp;&nbsp;"
    };

  public final static LinkedList simpleTextTree(Collection data) {
    return simpleTextTree(data, null, null, Boolean.TRUE, simpleTextTreeStrings);
  }

  public final static LinkedList simpleTextTree(Collection data, Object rootId, Boolean displayRoot) {
    return simpleTextTree(data, rootId, null, displayRoot, simpleTextTreeStrings);
  }

  public final static LinkedList simpleTextTree(Collection data, Object[] strings) {
    return simpleTextTree(data, null, null, Boolean.TRUE, strings);
  }

  public final static LinkedList simpleTextTree(Collection data, Object rootId, Boolean displayRoot, Object[] strings) {
    return simpleTextTree(data, rootId, null, displayRoot, strings);
  }

  /**
   * Creates simple text tree <br>
   * @param data - list of elements; each element is defined by an array with 3 fields:
   * <ol>
   * <li>element ID (unique for this list, some unique element identifier {document parameter's value})</li>
   * <li>element Label (text for this element)</li>
   * <li>parent ID (global id)</li>
   * </ol>
   * @param rootId - element id of the tree root (NULL denotes that all tree should be printed)
   * @param notToDisplayId - this element is (and all its children) will not be displayed
   * @param displayRoot - if true, the root will be showed
   * @param strings - 4 strings: [0] - ancestor level with further siblings, [1] - last child, [2] - child with further siblings, [3] - ancestor level without further siblings
   */
  public final static LinkedList simpleTextTree(Collection<Object[]> data, Object rootId, Object notToDisplayId, Boolean displayRoot, Object[] strings) {
    if (data == null){
      return null;
    }

    LinkedList output = new LinkedList();
    if (data.isEmpty()){
      return output;
    }
    if (strings == null) strings = simpleTextTreeStrings;

    HashSet<Object> allID = new HashSet<Object>(data.size());
    for (Object[] row : data){
      allID.add(row[0]);
    }

    LinkedList list = new LinkedList(data);
    for (Iterator i = list.iterator(); i.hasNext();) {
      Object[] row = (Object[]) i.next();
      if (row[2] != null && !allID.contains(row[2])){
        row[2] = null;
      }
      if(row!=null && notToDisplayId!=null && notToDisplayId.equals(row[0])){
        i.remove();
      }
    }

    if (rootId != null) {
      Object[] parent = textTreeFindRow(data, rootId);
      if (parent != null) {
        textTreeAddRow(list, parent, new LinkedList(), strings, output, displayRoot);
      }
    } else {
      textTreeAddRow(list, null, new LinkedList(), strings, output, displayRoot);
    }


    return output;
  }
  
  /**
   * Returns row with given ID
   * @param data
   * @param id
   * @return
   */
  private static Object[] textTreeFindRow(Collection data, Object id){
		if(id != null){
			for (Iterator iter = data.iterator(); iter.hasNext();) {
				Object[] row = (Object[]) iter.next();
				if(id.equals(row[0])){
					return row;
				}
			}
		}
	  return null;
  }
  
  /**
   * recursively creates row tree string
   * @param data
   * @param parent
   * @param depth
   * @param roots
   * @param output
   * @param displayRoot
   */
  private static void textTreeAddRow(LinkedList<Object[]> data, Object[] parent, LinkedList<Boolean> depth, Object[] roots, LinkedList output, Boolean displayRoot) {
    if (parent != null && displayRoot) {
      StringBuilder buffer = new StringBuilder(256);
			for (Iterator i = depth.iterator(); i.hasNext();) {
				Boolean b = (Boolean) i.next();
				if (i.hasNext()) {
					buffer.append(b ? roots[0] : roots[3]);
				} else {
          buffer.append(b ? roots[2] : roots[1]);
				}
      }
      buffer.append(parent[1]);
			output.add(new Object[]{parent[0],buffer.toString(), parent[2]});
    }
    
    for(Iterator children = textTreeGetChildren(data, parent).iterator(); children.hasNext();) {
      Object[] child = (Object[])children.next();
      depth.add(children.hasNext() ? Boolean.TRUE : Boolean.FALSE);
      textTreeAddRow(data, child, depth, roots, output, Boolean.TRUE);
      depth.removeLast();
    }
  }
  
  private static LinkedList textTreeGetChildren(LinkedList list, Object[] parent) {
    LinkedList children = new LinkedList();
    Iterator i = list.iterator();
    while (i.hasNext()) {
      Object[] row = (Object[]) i.next();
      if ( (parent == null && row[2]==null) ||  (parent != null && parent[0].equals(row[2])) ) {
        children.add(row);
        i.remove();
      }
    }
    return children;
  }

  // ----------------------------------------------------------------  CALENDAR

  public final void calendarInit() {
    calendarInit("PL", "win2k-1");
  }

  public final static void calendarInit(String langCode){
    calendarInit(langCode, "win2k-1");
  }

  public final static void calendarInit(String langCode, String styleName) {
    if(langCode == null){
      langCode = "PL";
    }
    PrintWriter out = Instance.getCurrent().getWriter();
    out.write("<script type=\"text/javascript\" src=\"");
    out.write(Page.jsURL("calendar2/calendar.js"));
    out.write("\"></script>\n");
    out.write("<script type=\"text/javascript\" src=\"");
    out.write(Page.jsURL("calendar2/calendar-"+langCode+".js"));
    out.write("\"></script>\n");
    if(styleName != null) {
      out.write("<link rel=\"StyleSheet\" href=\"");
      out.write(Page.resourceURL("css/calendar2/calendar-"+styleName+".css","text/css"));
      out.write("\" type=\"text/css\">\n");
    }
  }


  public final static String calendarShow(String id, String format) {

    return calendarShow(id, id, format, "Bl", Boolean.TRUE);
  }

  public final static String calendarShow(String id, String positionID, String format) {

    return calendarShow(id, positionID, format, "Bl", Boolean.TRUE);
  }

  public final static String calendarShow(String id, String positionID, String format, String align) {

    return calendarShow(id, positionID, format, align, Boolean.TRUE);
  }

  public final static String calendarShow(String id, String format, Boolean use24hTime) {

    return calendarShow(id, id, format, "Bl", use24hTime);
  }

  public final static String calendarShow(String id, String positionID, String format, String align, Boolean use24hTime) {
    StringBuilder buf = new StringBuilder(128);
    buf.append("showCalendar('").append(id);
    buf.append("','").append( (positionID != null) ? positionID : id);
    buf.append("','").append(format);
    if (use24hTime != null){
      buf.append("','").append(use24hTime ? "24" : "12").append("',true,'");
    } else {
      buf.append("',null,true,'");
    }
    buf.append( (align != null) ? align : "Bl" ).append("');");
    return buf.toString();
  }
  
  public final static String calendarShowInline(String id, String containerID, String format, Boolean use24hTime){
    StringBuilder buf = new StringBuilder(256);
    buf.append("showFlatCalendar('").append(id).append("','");
    buf.append( (containerID != null) ? containerID : "screen" );
    buf.append("','").append(format).append("',");
    if (use24hTime != null){
      buf.append('\'').append(use24hTime ? "24" : "12").append('\'');
    } else {
      buf.append("null");
    }
    buf.append(",true);");
    return buf.toString();    
  }

  // ----------------------------------------------------------------  MENU


  @PalioMethod(predictable=true)
  private static Object[] menuDefautlIcons(){
    return new Object[] {
        Page.resourceURL("smedia/menu-arrow.gif", "image/gif"),
        Page.resourceURL("smedia/menu-arrow.gif", "image/gif")
    };
  }

  public final void initMenu() throws PalioException{
    initMenu(menuDefautlIcons());
  }

  public final static void initMenu(Object[] images) throws PalioException{
    initMenu(null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,images);
  }

  public final static void initMenu(String fontFamily, String fontSize, Object[] images) throws PalioException{
    initMenu(fontFamily,fontSize,null,null,null,null,null,null,null,null,null,null,null,null,null,null,images);
  }

  public final static void initMenu(String fontFamily, String fontSize,
                                    String menuBackgroundColor, String menuItemBackgroundColor, String menuItemFontColor,
                                    String menuItemBackgroundColorOver, String menuItemFontColorOver, String menuItemBorderColorOver,
                                    String menuBarBackgroundColor, String menuBarItemBackgroundColor, String menuBarItemFontColor,
                                    String menuBarItemBackgroundColorOver, String menuBarItemFontColorOver,
                                    String menuBarItemBackgroundColorClick, String menuBarItemFontColorClick, String menuBarItemBorderColorClick,
                                    Object[] images)
      throws PalioException{
    if (images == null) images = menuDefautlIcons();
    
    getForm().getScript("menu/jsdomenu.js");
    getForm().getScript("menu/jsdomenubar.js");
    
    try {
      InputStream in = run.class.getResourceAsStream("resources/css/menu-default.css");
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      StringBuilder strBuffer = new StringBuilder(4086);
      String str;
      while ( (str = br.readLine()) != null) {
        strBuffer.append(str).append('\n');
      }
      str = strBuffer.toString();
      br.close();

      PrintWriter out = Instance.getCurrent().getWriter();
      out.println("<style type=\"text/css\">");

      str = str.replaceAll("\\{FONT_FAMILY\\}",(fontFamily == null) ? M_FONT_FAMILY : fontFamily);
      str = str.replaceAll("\\{FONT_SIZE\\}",(fontSize == null) ? M_FONT_SIZE : fontSize);
      str = str.replaceAll("\\{MENU_BACKGROUND_COLOR\\}",(menuBackgroundColor == null) ? M_MENU_BACKGROUND_COLOR : menuBackgroundColor);
      str = str.replaceAll("\\{MENU_ITEM_BACKGROUND_COLOR\\}",(menuItemBackgroundColor == null) ? M_MENU_ITEM_BACKGROUND_COLOR : menuItemBackgroundColor);
      str = str.replaceAll("\\{MENU_ITEM_FONT_COLOR\\}",(menuItemFontColor == null) ? M_MENU_ITEM_FONT_COLOR : menuItemFontColor);
      str = str.replaceAll("\\{MENU_ITEM_BACKGROUND_COLOR_OVER\\}",(menuItemBackgroundColorOver == null) ? M_MENU_ITEM_BACKGROUND_COLOR_OVER : menuItemBackgroundColorOver);
      str = str.replaceAll("\\{MENU_ITEM_FONT_COLOR_OVER\\}",(menuItemFontColorOver == null) ? M_MENU_ITEM_FONT_COLOR_OVER : menuItemFontColorOver);
      str = str.replaceAll("\\{MENU_ITEM_BORDER_COLOR_OVER\\}",(menuItemBorderColorOver == null) ? M_MENU_ITEM_BORDER_COLOR_OVER : menuItemBorderColorOver);
      str = str.replaceAll("\\{MENUBAR_BACKGROUND_COLOR\\}",(menuBarBackgroundColor == null) ? M_MENUBAR_BACKGROUND_COLOR : menuBarBackgroundColor);
      str = str.replaceAll("\\{MENUBAR_ITEM_BACKGROUND_COLOR\\}",(menuBarItemBackgroundColor == null) ? M_MENUBAR_ITEM_BACKGROUND_COLOR : menuBarItemBackgroundColor);
      str = str.replaceAll("\\{MENUBAR_ITEM_FONT_COLOR\\}",(menuBarItemFontColor == null) ? M_MENUBAR_ITEM_FONT_COLOR : menuBarItemFontColor);
      str = str.replaceAll("\\{MENUBAR_ITEM_BACKGROUND_COLOR_OVER\\}",(menuBarItemBackgroundColorOver == null) ? M_MENUBAR_ITEM_BACKGROUND_COLOR_OVER : menuBarItemBackgroundColorOver);
      str = str.replaceAll("\\{MENUBAR_ITEM_FONT_COLOR_OVER\\}",(menuBarItemFontColorOver == null) ? M_MENUBAR_ITEM_FONT_COLOR_OVER : menuBarItemFontColorOver);
      str = str.replaceAll("\\{MENUBAR_ITEM_BACKGROUND_COLOR_CLICK\\}",(menuBarItemBackgroundColorClick == null) ? M_MENUBAR_ITEM_BACKGROUND_COLOR_CLICK : menuBarItemBackgroundColorClick);
      str = str.replaceAll("\\{MENUBAR_ITEM_FONT_COLOR_CLICK\\}",(menuBarItemFontColorClick == null) ? M_MENUBAR_ITEM_FONT_COLOR_CLICK : menuBarItemFontColorClick);
      str = str.replaceAll("\\{MENUBAR_ITEM_BORDER_COLOR_CLICK\\}",(menuBarItemBorderColorClick == null) ? M_MENUBAR_ITEM_BORDER_COLOR_CLICK : menuBarItemBorderColorClick);
      str = str.replaceAll("\\{ARROW_IMG\\}", (String) images[0]);
      str = str.replaceAll("\\{ARROW_IMG_OVER\\}", (String) images[1]);
      out.println(str);

      out.println("</style>");
    } catch (IOException ex) {
      throw new PalioException(ex);
    }
  }

  public final static void createPopupMenu(String name, Long width, Long showValue, Long hideValue, PalioCode code) throws
      PalioException {
    getMenu().createPopupMenu(name, width, showValue, hideValue, code);
  }
  
  public final static void createMenu(String name, Long width, Long x, Long y, PalioCode code) throws
      PalioException {
    getMenu().createMenu(name, width, x, y, code);
  }

  public final static void createMenuBar(String name, Long x, Long y, PalioCode code) throws
      PalioException {
    getMenu().createMenuBar(name, x, y, false, code);
  }

  public final static void createMenuBar(String name, Long x, Long y, Boolean keyboardSupport, PalioCode code) throws
      PalioException {
    getMenu().createMenuBar(name, x, y, keyboardSupport, code);
  }

  /**
   * 
   * @param name
   * @param staticId ID of static object
   * @param code
   * @throws PalioException
   */
  public final static void createMenuBar(String name, String staticId, PalioCode code) throws
      PalioException {
    getMenu().createMenuBar(name, staticId, false, code);
  }

  /**
   * 
   * @param name
   * @param staticId ID of static object
   * @param code
   * @throws PalioException
   */
  public final static void createMenuBar(String name, String staticId, Boolean keyboardSupport, PalioCode code) throws
      PalioException {
    getMenu().createMenuBar(name, staticId, keyboardSupport, code);
  }

  public final static void addMenuBarItem(String name, String label, Long width, Boolean active, PalioCode code) throws
      PalioException {
    getMenu().addMenuBarItem(name, label, width, active, null, code);
  }

  public final static void addMenuBarItem(String name, String label, Long width, Boolean active, Long  keyCode, PalioCode code) throws
      PalioException {
    getMenu().addMenuBarItem(name, label, width, active, keyCode, code);
  }

  public final static void addMenuItem(String label, String url, Boolean active){
    getMenu().addMenuItem(label, url, active);
  }

  public final static void addMenuSeparator(){
    getMenu().addMenuSeparator();
  }

  public final static void addSubMenu(String name, String label, Long width, Boolean active, PalioCode code) throws
      PalioException {
    getMenu().addSubMenu(name, label, width, active, code);
  }

  public final static String showMenu() {
    return "createMenu()";
  }

  public final static String showMenuBar() { 
    return "createMenuBar();";
  }

  public final static String menuBarKeyboardListener(String name, String event){
  	return name + ".keyboardListener(" + event + ")";
  }

  // ----------------------------------------------------------------  TOOL TIPS

  public final static void initTooltips(String fontFamily, String fontSize, String fontColor, String backgroundColor, String borderColor) throws PalioException{
    getForm().getScript("tooltip/tooltip.js");
    try {
      InputStream in = run.class.getResourceAsStream("resources/css/tooltip-default.css");
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      StringBuilder strBuffer = new StringBuilder(256);
      String str;
      while ( (str = br.readLine()) != null) {
        strBuffer.append(str).append('\n');
      }
      str = strBuffer.toString();
      br.close();

      PrintWriter out = Instance.getCurrent().getWriter();
      out.println("<style type=\"text/css\">");

      str = str.replaceAll("\\{FONT_FAMILY\\}",(fontFamily == null) ? T_FONT_FAMILY : fontFamily);
      str = str.replaceAll("\\{FONT_SIZE\\}",(fontSize == null) ? T_FONT_SIZE : fontSize);
      str = str.replaceAll("\\{FONT_COLOR\\}",(fontColor == null) ? T_FONT_COLOR : fontColor);
      str = str.replaceAll("\\{BACKGROUND_COLOR\\}",(backgroundColor == null) ? T_BACKGROUND_COLOR : backgroundColor);
      str = str.replaceAll("\\{BORDER_COLOR\\}",(borderColor == null) ? T_BORDER_COLOR : borderColor);
      out.println(str);

      out.println("</style>");

      out.println("<div id=\"tooltip\" class=tooltip></div>");
    } catch (IOException ex) {
      throw new PalioException(ex);
    }
  }

  public static void initTooltips() throws PalioException{
    initTooltips(null, null, null, null, null);
  }

  public static void addTooltip(String elementId, String tooltipContent, Long tooltipDelay){
    if(tooltipContent == null || tooltipContent.isEmpty()) return;
    PrintWriter out = Instance.getCurrent().getWriter();
    out.print("<script language=javascript>");
    out.print("addTooltip(\""+jsStringContent(elementId)+"\", \""+jsStringContent(tooltipContent)+"\", "+tooltipDelay+");");
    out.print("</script>");
  }

  public static void addTooltip(String elementId, String tooltipContent){
    addTooltip(elementId, tooltipContent, Constants.LONG_ZERO);
  }

  public void addTooltipToBuffer(String elementId, String tooltipContent){
    addTooltipToBuffer(elementId, tooltipContent, Constants.LONG_ZERO);
  }

  public static void addTooltipToBuffer(String elementId, String tooltipContent, Long tooltipDelay){
    getTooltipBuffer().append("addTooltip(\"").append(jsStringContent(elementId)).append("\", \"").append(jsStringContent(tooltipContent)).append("\", ").append(tooltipDelay).append(");");
  }

  private static String jsStringContent(String value) {
    String s = String.valueOf(value);
    StringBuilder b = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': b.append("\\\\"); break;
        case '"': b.append("\\\""); break;
        case '\'': b.append("\\'"); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '<': case '>': case '&': case '\u2028': case '\u2029':
          b.append(String.format("\\u%04x", (int) c));
          break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public static void flushTooltipsBuffer(){
    StringBuffer buff = getTooltipBuffer();
    buff.insert(0, "<script language=javascript>");
    buff.append("</script>");
    Instance.getCurrent().getWriter().write(buff.toString());
    Instance.getCurrent().setModuleData("html.TooltipsBuffer", null);
  }

  private static StringBuffer getTooltipBuffer(){
    StringBuffer buff = (StringBuffer) Instance.getCurrent().getModuleData("html.TooltipsBuffer");
    if(buff == null){
      buff = new StringBuffer();
      Instance.getCurrent().setModuleData("html.TooltipsBuffer", buff);
    }
    return buff;
  }

  // ----------------------------------------------------------------  MISC

  /**
   * convert html to displayable text
   * @param txt text to convert
   * @return
   */
  public static String stripTags(String txt) {

    txt = txt.replaceAll(">", "&gt;");
    txt = txt.replaceAll("<", "&lt;");
    return txt;
  }

  /**
   * Outputs text with HTML's special characters escaped where necessary.
   */
  public static String textToHTML(String text) {
    return textToHTML(text, Boolean.FALSE);
  }

  /**
   * Outputs text with HTML's special characters escaped where necessary.
   * @param text text to change into HTML.
   * @param convertLineBreaks replace '\r\n' with &lt;BR&gt;
   */
  public static String textToHTML(String text, Boolean convertLineBreaks) {
    if(text == null)
      return null;
    if (text.isEmpty())
      return "";
    StringBuilder b = new StringBuilder((int)(1.1*text.length()));
    int l = text.length();
    for(int i=0; i<l; i++) {
      char c = text.charAt(i);
      switch(c) {
        case '"':
            b.append("&quot;");
            break;
        case '&':
            b.append("&amp;");
            break;
        case '<':
            b.append("&lt;");
            break;
        case '>':
            b.append("&gt;");
            break;
        case '\n':
            b.append(convertLineBreaks ? "<BR>" : "\n");
            break;
        case '\r':
            if(!convertLineBreaks) b.append('\r');
            break;
        default:
            b.append(c);
      }
    }
    return b.toString();
  }

  /**
   * Stores a parameter in the form builder
   * @param key key
   * @param value object value
   */
  public static void setParam(Object key, Object value) {
    getForm().setParam(key,value);
  }


  /**
   * Method calls java filter and replaces all tags using WhiteList
   * @param text text (html)
   * @param permits permit tags list
   * @return text after filtering
   */
  public static String whiteList(String text, Map permits) throws Exception{
  	if(text == null) return null;

    FilterUtil fUtil = new FilterUtil();
    return fUtil.abstractkList(text,permits, true);
  }

  /**
   * Method calls java filter and replaces all tags using BlackList
   * @param text text (html)
   * @param restrictions restrictions tags list
   * @return text after filtering
   */
  public static String blackList(String text, Map restrictions) throws Exception{
		if(text == null) return null;

	  FilterUtil fUtil = new FilterUtil();
	  return fUtil.abstractkList(text,restrictions, false);
  }

  // ----------------------------------------------------------------  UTILS

  private static FormBuilder getForm() {
    Current c = Instance.getCurrent();
    FormBuilder builder = (FormBuilder) c.getModuleData("html.FormBuilder");
    if (builder == null) {
      builder = new FormBuilder(c);
      c.setModuleData("html.FormBuilder", builder);
    }
    return builder;
  }

  private static MenuBuilder getMenu() {
    Current c = Instance.getCurrent();
    MenuBuilder builder = (MenuBuilder) c.getModuleData("html.MenuBuilder");
    if (builder == null) {
      builder = new MenuBuilder(c);
      c.setModuleData("html.MenuBuilder", builder);
    }
    return builder;
  }

  public static Boolean isFormSubmitted() {
    return "yes".equals(Palio.getParam("_formSubmitted"));
  }
  
  
  // ----------------------------------------------------------------  TRANSLATIONS

  @Override
  protected void initModuleTranslations() throws PalioException {
    setModuleTranslation("Table.OrderNumberHeader", "pl", "Lp.");
    setModuleTranslation("Table.OrderNumberHeader", "en", "No.");

    setModuleTranslation("JSV.FormErrors", "pl", "B\u0142\u0119dy w formularzu");
    setModuleTranslation("JSV.FormErrors", "en", "Errors in form");

    setModuleTranslation("JSV.Field", "pl", "pole");
    setModuleTranslation("JSV.Field", "en", "field");

    setModuleTranslation("JSV.BadDate", "pl", "nieprawid\u0142owa data w polu");
    setModuleTranslation("JSV.BadDate", "en", "invalid date in field");
    setModuleTranslation("JSV.TooBigDate", "pl", "zbyt p\u00f3\u017ana data w polu");
    setModuleTranslation("JSV.TooBigDate", "en", "to big date in field");
    setModuleTranslation("JSV.TooSmallDate", "pl", "zbyt wczesna data w polu");
    setModuleTranslation("JSV.TooSmallDate", "en", "to small date in field");

    setModuleTranslation("JSV.BadFormat", "pl", "nieprawid\u0142owy format danych w polu");
    setModuleTranslation("JSV.BadFormat", "en", "invalid data format in field");
    setModuleTranslation("JSV.BadData", "pl", "nieprawid\u0142owe dane w polu");
    setModuleTranslation("JSV.BadData", "en", "invalid data in field");
    setModuleTranslation("JSV.TooShort", "pl", "zbyt ma\u0142o znak\u00f3w/cyfr w polu");
    setModuleTranslation("JSV.TooShort", "en", "to low characters/digits in field");
    setModuleTranslation("JSV.NotNull", "pl", "nie mo\u017ce by\u0107 puste");
    setModuleTranslation("JSV.NotNull", "en", "cannot be empty");
    setModuleTranslation("JSV.NotNullSel", "pl", "nie wybrano warto\u015bci w polu");
    setModuleTranslation("JSV.NotNullSel", "en", "no value chosen in field");

    setModuleTranslation("JSV.LongRes", "pl", "Nie wybrano \u017cadnych kryteri\u00f3w. Wynik zapytania mo\u017ce by\u0107 bardzo du\u017cy. Czy kontynuowa\u0107?");
    setModuleTranslation("JSV.LongRes", "en", "No criteria selected. Search result might be very large. Continue?");
    setModuleTranslation("JSV.EmptyFormNotAllowed", "pl", "Nie wybrano \u017cadnych kryteri\u00f3w!");
    setModuleTranslation("JSV.EmptyFormNotAllowed", "en", "No criteria selected!");
  }
}
