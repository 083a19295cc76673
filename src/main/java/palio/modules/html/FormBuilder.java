package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import palio.Current;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.Page;

/**
 * Writes the forms, fields, buttons and tabs of the html module for one request (kept in the module
 * data "html.FormBuilder") and the script that checks a form before it is sent.
 * <p>
 * Every form carries the hidden field <code>_formSubmitted=yes</code>. A date field is split into
 * the fields <code>NAME_day</code>, <code>NAME_mon</code>, <code>NAME_year</code>, <code>NAME_hour</code>,
 * <code>NAME_minutes</code> and <code>NAME_secs</code>, one for each part its date format holds.
 * The checks of the fields written inside a form are collected and emitted after the form as the
 * function its onsubmit calls; the messages are the html module's JSV.* translations, naming a
 * field by its label (or its name). Validation code given as JavaScript runs in that function after
 * the field checks, with <code>form</code> and the array <code>errors</code> in scope: it may push
 * messages to <code>errors</code> or return false to stop the submit.
 */
public class FormBuilder {

  /** script with the check functions used by the emitted validation code */
  private static final String VALIDATION_SCRIPT = "validation.js";
  /** default layout of check boxes and radio buttons; {INPUT} is the field, {LABEL} the option label */
  private static final String DEFAULT_TEMPLATE = "{INPUT} {LABEL}<br>\n";

  private final Current current;
  /** scripts already written in this request */
  private final Set<String> scripts = new HashSet<String>();
  /** params stored with setParam */
  private final Map<Object, Object> params = new HashMap<Object, Object>();

  /** checks of the form being written; null outside a form */
  private StringBuilder checks;
  private String defaultInputClass;
  private String defaultButtonClass;
  private int formCount;

  /** tabs added by the code of makeTabs: {label, link, active} */
  private List<Object[]> tabs = new ArrayList<Object[]>();

  public FormBuilder(Current current) {
    this.current = current;
  }

  // ----------------------------------------------------------------  FORM

  /**
   * Writes a form: the form tag posting to url, the hidden _formSubmitted field, the output of formCode
   * and the validation function called on submit.
   * @param search true for a search form: a form with no field filled in is refused, or only confirmed when allowEmpty
   * @param upload true to send the form as multipart/form-data
   */
  public void createForm(String formName, String formID, String url, String defaultInputClass, String defaultButtonClass,
                         String additionalCode, PalioCode formCode, PalioCode validationCode, PalioCode postValidationCode,
                         boolean search, boolean upload, Boolean allowEmpty) throws IOException, PalioException {
    getScript(VALIDATION_SCRIPT);
    String function = "jsvForm" + (++formCount);
    StringBuilder outerChecks = checks;
    String outerInputClass = this.defaultInputClass;
    String outerButtonClass = this.defaultButtonClass;
    checks = new StringBuilder(1024);
    this.defaultInputClass = defaultInputClass;
    this.defaultButtonClass = defaultButtonClass;
    try {
      StringBuilder tag = new StringBuilder(256);
      tag.append("<form");
      attr(tag, "name", formName);
      attr(tag, "id", formID);
      if (url != null) {
        // page URLs come already escaped for HTML
        tag.append(" action=\"").append(url).append('"');
      }
      tag.append(" method=\"post\"");
      if (upload) {
        tag.append(" enctype=\"multipart/form-data\"");
      }
      tag.append(" onsubmit=\"return ").append(function).append("(this);\"");
      additional(tag, additionalCode);
      tag.append(">\n<input type=\"hidden\" name=\"_formSubmitted\" value=\"yes\">\n");
      out().write(tag.toString());

      if (formCode != null) {
        PalioCompiler.execute(formCode.code);
      }
      out().write("\n</form>\n");

      StringBuilder script = new StringBuilder(2048);
      script.append("<script type=\"text/javascript\">\n");
      script.append("function ").append(function).append("(form) {\n");
      script.append("  var errors = [];\n");
      script.append(checks);
      if (validationCode != null) {
        script.append(PalioCompiler.executeToBuffer(validationCode.code)).append('\n');
      }
      script.append("  if (errors.length > 0) {\n");
      script.append("    jsvReport(").append(js(translation("JSV.FormErrors"))).append(", errors);\n");
      script.append("    return false;\n");
      script.append("  }\n");
      if (search) {
        script.append("  if (jsvIsEmpty(form)) {\n");
        if (allowEmpty == null || allowEmpty) {
          script.append("    if (!confirm(").append(js(translation("JSV.LongRes"))).append(")) return false;\n");
        } else {
          script.append("    alert(").append(js(translation("JSV.EmptyFormNotAllowed"))).append(");\n");
          script.append("    return false;\n");
        }
        script.append("  }\n");
      }
      if (postValidationCode != null) {
        script.append(PalioCompiler.executeToBuffer(postValidationCode.code)).append('\n');
      }
      script.append("  return true;\n}\n</script>\n");
      out().write(script.toString());
    } finally {
      checks = outerChecks;
      this.defaultInputClass = outerInputClass;
      this.defaultButtonClass = outerButtonClass;
    }
  }

  // ----------------------------------------------------------------  INPUT FIELDS

  /**
   * Writes a text field.
   * @param regexp a JavaScript regular expression the value must match when not empty, as a literal (/.../) or as its source
   * @param validationCode JavaScript run on submit with <code>field</code> set to the field
   */
  public void textField(String name, String value, String id, String cssClass, Boolean notNull, String onBlur, String onFocus,
                        String label, Long maxLength, String regexp, String additionalCode, PalioCode validationCode)
      throws IOException, PalioException {
    StringBuilder tag = input("text", name, value, id, cssClass);
    attr(tag, "maxlength", maxLength);
    writeInput(tag, onBlur, onFocus, additionalCode);

    if (isTrue(notNull)) {
      requiredCheck(name, label);
    }
    if (regexp != null && regexp.length() > 0) {
      addCheck("jsvPattern(form, " + js(name) + ", " + regexpLiteral(regexp) + ", errors, "
          + js(message("JSV.BadFormat", label, name)) + ')');
    }
    if (validationCode != null && checks != null) {
      checks.append("  { var field = form.elements[").append(js(name)).append("];\n");
      checks.append(PalioCompiler.executeToBuffer(validationCode.code));
      checks.append("\n  }\n");
    }
  }

  /**
   * Writes a field for a PESEL number: 11 digits with a valid check digit.
   */
  public void peselField(String name, String value, String id, String cssClass, Boolean notNull, String onBlur, String onFocus,
                         String label, String additionalCode) throws IOException, PalioException {
    StringBuilder tag = input("text", name, value, id, cssClass);
    attr(tag, "maxlength", "11");
    writeInput(tag, onBlur, onFocus, additionalCode);

    if (isTrue(notNull)) {
      requiredCheck(name, label);
    }
    addCheck("jsvPesel(form, " + js(name) + ", errors, " + js(message("JSV.TooShort", label, name)) + ", "
        + js(message("JSV.BadData", label, name)) + ')');
  }

  /**
   * Writes a password field, or a plain text field (the login field) when isPassword is false.
   * @param autocomplete false to ask the browser not to fill the field in
   */
  public void passwordField(String name, String value, String id, String cssClass, String label, Long maxLength,
                            boolean isPassword, String additionalCode, Boolean autocomplete) throws IOException, PalioException {
    StringBuilder tag = input(isPassword ? "password" : "text", name, value, id, cssClass);
    attr(tag, "maxlength", maxLength);
    if (autocomplete != null && !autocomplete) {
      tag.append(" autocomplete=\"off\"");
    }
    additional(tag, additionalCode);
    out().write(tag.append('>').toString());
  }

  /**
   * Writes a file field.
   */
  public void uploadField(String name, String value, String id, String cssClass, boolean notNull, String onBlur, String onFocus,
                          String label, String additionalCode) throws IOException, PalioException {
    StringBuilder tag = input("file", name, value, id, cssClass);
    writeInput(tag, onBlur, onFocus, additionalCode);

    if (notNull) {
      requiredCheck(name, label);
    }
  }

  /**
   * Writes a date as one field per part of dateFormat (NAME_day, NAME_mon, NAME_year, NAME_hour,
   * NAME_minutes, NAME_secs; the month is a list), with the other characters of the format between them.
   * @param after earliest date allowed (or null)
   * @param before latest date allowed (or null)
   */
  public void dateField(String name, Date value, Date after, Date before, String id, String cssClass, Boolean notNull,
                        String onBlur, String onFocus, String label, String dateFormat, String additionalCode)
      throws IOException, PalioException {
    StringBuilder buf = new StringBuilder(1024);
    buf.append("<span");
    attr(buf, "id", id);
    additional(buf, additionalCode);
    buf.append('>');
    String format = dateFormat != null ? dateFormat : current.getInstance().getStringDateFormat();
    int i = 0;
    while (i < format.length()) {
      char ch = format.charAt(i);
      int end = i;
      while (end < format.length() && format.charAt(end) == ch) {
        end++;
      }
      String run = format.substring(i, end);
      String suffix = datePartSuffix(ch);
      if (suffix == null) {
        buf.append(escape(run));
      } else if (ch == 'M') {
        buf.append("<select");
        attr(buf, "name", name + suffix);
        attr(buf, "class", cssClass != null ? cssClass : defaultInputClass);
        attr(buf, "onblur", onBlur);
        attr(buf, "onfocus", onFocus);
        buf.append("><option value=\"\"></option>");
        String selected = value != null ? formatDate(value, run) : null;
        Calendar cal = Calendar.getInstance(current.getLocale());
        cal.clear();
        cal.set(2000, Calendar.JANUARY, 15);
        for (int m = 0; m < 12; m++) {
          cal.set(Calendar.MONTH, m);
          String month = formatDate(cal.getTime(), run);
          buf.append("<option value=\"").append(escape(month)).append('"');
          if (month.equals(selected)) {
            buf.append(" selected");
          }
          buf.append('>').append(escape(month)).append("</option>");
        }
        buf.append("</select>");
      } else {
        int size = ch == 'y' ? (run.length() == 2 ? 2 : 4) : 2;
        buf.append("<input type=\"text\"");
        attr(buf, "name", name + suffix);
        attr(buf, "value", value != null ? formatDate(value, ch == 'y' && run.length() == 1 ? "yyyy" : run) : "");
        attr(buf, "size", String.valueOf(size));
        attr(buf, "maxlength", String.valueOf(size));
        attr(buf, "class", cssClass != null ? cssClass : defaultInputClass);
        attr(buf, "onblur", onBlur);
        attr(buf, "onfocus", onFocus);
        buf.append('>');
      }
      i = end;
    }
    buf.append("</span>");
    out().write(buf.toString());

    addCheck("jsvDate(form, " + js(name) + ", " + isTrue(notNull) + ", " + dateArray(after) + ", " + dateArray(before)
        + ", errors, " + dateMessages(label, name) + ')');
  }

  /**
   * Writes a date as one text field in dateFormat with a button that opens the calendar (calendar2 scripts).
   * @param after earliest date allowed (or null)
   * @param before latest date allowed (or null)
   */
  public void calendarField(String name, Date value, Date after, Date before, String id, String cssClass, Boolean notNull,
                            String onBlur, String onFocus, String label, String dateFormat, String additionalCode)
      throws IOException, PalioException {
    String format = dateFormat != null ? dateFormat : current.getInstance().getStringDateFormat();
    getScript("date.js");
    getScript("calendar2/calendar.js");
    String lang = current.getLocale().getLanguage().toUpperCase();
    if (FormBuilder.class.getResource("/html/resources/js/calendar2/calendar-" + lang + ".js") != null) {
      getScript("calendar2/calendar-" + lang + ".js");
    }
    String fieldId = id != null ? id : name;
    StringBuilder tag = input("text", name, value != null ? formatDate(value, format) : "", fieldId, cssClass);
    attr(tag, "size", String.valueOf(format.length() + 1));
    attr(tag, "onblur", onBlur);
    attr(tag, "onfocus", onFocus);
    additional(tag, additionalCode);
    tag.append("> <input type=\"button\" value=\"...\"");
    attr(tag, "class", defaultButtonClass);
    String timeMode = format.indexOf('H') >= 0 ? "'24'" : (format.indexOf('h') >= 0 ? "'12'" : "null");
    attr(tag, "onclick", "showCalendar(" + jsq(fieldId) + "," + jsq(fieldId) + "," + jsq(format) + "," + timeMode + ",true,'Bl');");
    out().write(tag.append('>').toString());

    addCheck("jsvDateText(form, " + js(name) + ", " + js(format) + ", " + isTrue(notNull) + ", " + dateArray(after) + ", " + dateArray(before)
        + ", errors, " + dateMessages(label, name) + ')');
  }

  /**
   * Writes a numeric field in the given number format; the value must read as a number in that format
   * and lie within min and max when they are given.
   */
  public void numericField(String name, BigDecimal value, String id, String cssClass, Boolean notNull, String onBlur, String onFocus,
                           String label, Long maxLength, NumberFormat format, BigDecimal min, BigDecimal max, String additionalCode)
      throws IOException, PalioException {
    NumberFormat numberFormat = format != null ? format : NumberFormat.getNumberInstance(current.getLocale());
    StringBuilder tag = input("text", name, value != null ? numberFormat.format(value) : "", id, cssClass);
    attr(tag, "maxlength", maxLength);
    writeInput(tag, onBlur, onFocus, additionalCode);

    char decimal = '.';
    char grouping = ',';
    if (numberFormat instanceof DecimalFormat) {
      DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
      decimal = symbols.getDecimalSeparator();
      grouping = symbols.getGroupingSeparator();
    }
    if (isTrue(notNull)) {
      requiredCheck(name, label);
    }
    addCheck("jsvNumber(form, " + js(name) + ", " + js(String.valueOf(decimal)) + ", " + js(String.valueOf(grouping)) + ", "
        + (min != null ? min.toPlainString() : "null") + ", " + (max != null ? max.toPlainString() : "null") + ", errors, "
        + js(message("JSV.BadFormat", label, name)) + ", " + js(message("JSV.BadData", label, name)) + ')');
  }

  /**
   * Writes a text area.
   */
  public void textArea(String name, String value, String id, String cssClass, Boolean notNull, String label, Long maxLength,
                       Long rows, Long cols, String additionalCode) throws IOException, PalioException {
    StringBuilder tag = new StringBuilder(256);
    tag.append("<textarea");
    attr(tag, "name", name);
    attr(tag, "id", id);
    attr(tag, "class", cssClass != null ? cssClass : defaultInputClass);
    attr(tag, "rows", rows);
    attr(tag, "cols", cols);
    attr(tag, "maxlength", maxLength);
    additional(tag, additionalCode);
    tag.append('>');
    if (value != null) {
      tag.append(escape(value));
    }
    tag.append("</textarea>");
    out().write(tag.toString());

    if (isTrue(notNull)) {
      requiredCheck(name, label);
    }
  }

  // ----------------------------------------------------------------  LISTS

  /**
   * Writes a drop list of options; an option is an array {value, label} (or {value}) or a plain value.
   */
  public void dropList(String name, Object value, String id, String cssClass, Boolean notNull, String onChange, String label,
                       Collection options, String additionalCode) throws IOException, PalioException {
    dropList(name, value, id, cssClass, notNull, onChange, label, options, additionalCode, null, null);
  }

  public void dropList(String name, Object value, String id, String cssClass, Boolean notNull, String onChange, String label,
                       Object[] options, String additionalCode) throws IOException, PalioException {
    dropList(name, value, id, cssClass, notNull, onChange, label, asList(options), additionalCode, null, null);
  }

  public void dropList(String name, Object value, String id, String cssClass, Boolean notNull, String onChange, String label,
                       Object[] options, String additionalCode, String firstObjectName, Object firstObjectValue)
      throws IOException, PalioException {
    dropList(name, value, id, cssClass, notNull, onChange, label, asList(options), additionalCode, firstObjectName, firstObjectValue);
  }

  /**
   * Writes a drop list of options, led by the option firstObjectName (value firstObjectValue, or empty) when it is given.
   */
  public void dropList(String name, Object value, String id, String cssClass, Boolean notNull, String onChange, String label,
                       Collection options, String additionalCode, String firstObjectName, Object firstObjectValue)
      throws IOException, PalioException {
    StringBuilder tag = select(name, id, cssClass, onChange, additionalCode);
    String selected = value != null ? value.toString() : null;
    if (firstObjectName != null) {
      option(tag, firstObjectValue != null ? firstObjectValue.toString() : "", escape(firstObjectName), selected);
    }
    if (options != null) {
      for (Object o : options) {
        option(tag, optionValue(o), escape(optionLabel(o)), selected);
      }
    }
    tag.append("</select>");
    out().write(tag.toString());

    if (isTrue(notNull)) {
      selectedCheck(name, label);
    }
  }

  public void multipleDropList(String name, Object[] selected, Long rows, String id, String cssClass, Boolean notNull, String onChange,
                               String label, Object[] options, String additionalCode) throws IOException, PalioException {
    multipleDropList(name, selected, rows, id, cssClass, notNull, onChange, label, asList(options), additionalCode);
  }

  /**
   * Writes a list of options of which several may be chosen, showing rows lines.
   */
  public void multipleDropList(String name, Object[] selected, Long rows, String id, String cssClass, Boolean notNull, String onChange,
                               String label, Collection options, String additionalCode) throws IOException, PalioException {
    StringBuilder tag = select(name, id, cssClass, onChange, null);
    tag.setLength(tag.length() - 1);
    tag.append(" multiple");
    attr(tag, "size", rows);
    additional(tag, additionalCode);
    tag.append('>');
    Set<String> chosen = valueSet(selected);
    if (options != null) {
      for (Object o : options) {
        String v = optionValue(o);
        tag.append("<option value=\"").append(escape(v)).append('"');
        if (chosen.contains(v)) {
          tag.append(" selected");
        }
        tag.append('>').append(escape(optionLabel(o))).append("</option>\n");
      }
    }
    tag.append("</select>");
    out().write(tag.toString());

    if (isTrue(notNull)) {
      selectedCheck(name, label);
    }
  }

  // ----------------------------------------------------------------  CHECK BOXES AND RADIO BUTTONS

  /**
   * Writes one check box.
   */
  public void CheckBox(String name, Object value, String id, Boolean checked, String additionalCode) throws IOException, PalioException {
    StringBuilder tag = new StringBuilder(128);
    tag.append("<input type=\"checkbox\"");
    attr(tag, "name", name);
    attr(tag, "value", value != null ? value.toString() : null);
    attr(tag, "id", id);
    if (isTrue(checked)) {
      tag.append(" checked");
    }
    additional(tag, additionalCode);
    out().write(tag.append('>').toString());
  }

  public void CheckBoxes(String name, Object[] selected, String id, String template, Boolean notNull, String onClick, String label,
                         Object[] options, String additionalCode) throws IOException, PalioException {
    CheckBoxes(name, selected, id, template, notNull, onClick, label, asList(options), additionalCode);
  }

  /**
   * Writes a check box for each option, laid out by template ({INPUT} the box, {LABEL} the option label).
   */
  public void CheckBoxes(String name, Object[] selected, String id, String template, Boolean notNull, String onClick, String label,
                         Collection options, String additionalCode) throws IOException, PalioException {
    choices("checkbox", name, valueSet(selected), id, template, onClick, options, additionalCode);
    if (isTrue(notNull)) {
      selectedCheck(name, label);
    }
  }

  public void RadioButtons(String name, Object selected, String id, String template, Boolean notNull, String onClick, String label,
                           Object[] options, String additionalCode) throws IOException, PalioException {
    RadioButtons(name, selected, id, template, notNull, onClick, label, asList(options), additionalCode);
  }

  /**
   * Writes a radio button for each option, laid out by template ({INPUT} the button, {LABEL} the option label).
   */
  public void RadioButtons(String name, Object selected, String id, String template, Boolean notNull, String onClick, String label,
                           Collection options, String additionalCode) throws IOException, PalioException {
    Set<String> chosen = new HashSet<String>();
    if (selected != null) {
      chosen.add(selected.toString());
    }
    choices("radio", name, chosen, id, template, onClick, options, additionalCode);
    if (isTrue(notNull)) {
      selectedCheck(name, label);
    }
  }

  // ----------------------------------------------------------------  BUTTONS

  public void submitButton(String name, String value, String id, String cssClass, String additionalCode) throws IOException, PalioException {
    button("submit", name, value, id, cssClass, null, additionalCode);
  }

  public void resetButton(String name, String value, String id, String cssClass, String additionalCode) throws IOException, PalioException {
    button("reset", name, value, id, cssClass, null, additionalCode);
  }

  public void simpleButton(String name, String value, String id, String cssClass, String onClick, String additionalCode)
      throws IOException, PalioException {
    button("button", name, value, id, cssClass, onClick, additionalCode);
  }

  // ----------------------------------------------------------------  SCRIPTS, TABS, PARAMS

  /**
   * Writes the script tag of an html.script file, once per request.
   */
  public void getScript(String fileName) {
    if (scripts.add(fileName)) {
      String url = Page.jsURL(fileName);
      if (url != null) {
        out().write("<script type=\"text/javascript\" src=\"" + url + "\"></script>\n");
      }
    }
  }

  /**
   * Runs code (which adds the tabs) and writes the tab row, the tab at index current (from 0) selected.
   */
  public void makeTabs(int current, PalioCode code) throws PalioException {
    List<Object[]> list = collectTabs(code);
    writeTabs(list, current, null);
  }

  /**
   * Runs code (which adds the tabs) and writes the tab row, the tab labelled currentLabel selected.
   */
  public void makeTabs(String currentLabel, PalioCode code) throws PalioException {
    List<Object[]> list = collectTabs(code);
    writeTabs(list, -1, currentLabel);
  }

  /**
   * Adds a tab to the tab row being built; an inactive tab is shown disabled, without its link.
   */
  public void addTab(String label, String link, Boolean active) {
    tabs.add(new Object[]{label, link, active == null || active});
  }

  /**
   * Stores a parameter in the form builder.
   */
  public void setParam(Object key, Object value) {
    params.put(key, value);
  }

  // ----------------------------------------------------------------  HELPERS

  private PrintWriter out() {
    return current.getWriter();
  }

  private List<Object[]> collectTabs(PalioCode code) throws PalioException {
    List<Object[]> outer = tabs;
    tabs = new ArrayList<Object[]>();
    try {
      if (code != null) {
        PalioCompiler.execute(code.code);
      }
      return tabs;
    } finally {
      tabs = outer;
    }
  }

  private void writeTabs(List<Object[]> list, int currentIndex, String currentLabel) {
    StringBuilder buf = new StringBuilder(1024);
    buf.append("<div class=\"tab-pane\"><div class=\"tab-row\">\n");
    for (int i = 0; i < list.size(); i++) {
      Object[] tab = list.get(i);
      String label = escape(String.valueOf(tab[0]));
      boolean selected = currentLabel != null ? currentLabel.equals(tab[0]) : i == currentIndex;
      if (selected) {
        buf.append("<span class=\"tab tab-selected\">").append(label).append("</span>\n");
      } else if (!(Boolean) tab[2] || tab[1] == null) {
        buf.append("<span class=\"tab tab-disabled\">").append(label).append("</span>\n");
      } else {
        buf.append("<a class=\"tab\" href=\"").append(tab[1]).append("\">").append(label).append("</a>\n");
      }
    }
    buf.append("</div></div>\n");
    out().write(buf.toString());
  }

  private StringBuilder input(String type, String name, String value, String id, String cssClass) {
    StringBuilder tag = new StringBuilder(256);
    tag.append("<input type=\"").append(type).append('"');
    attr(tag, "name", name);
    attr(tag, "id", id);
    attr(tag, "value", value);
    attr(tag, "class", cssClass != null ? cssClass : defaultInputClass);
    return tag;
  }

  /** ends an input tag with its onblur, onfocus and additional code and writes it */
  private void writeInput(StringBuilder tag, String onBlur, String onFocus, String additionalCode) {
    attr(tag, "onblur", onBlur);
    attr(tag, "onfocus", onFocus);
    additional(tag, additionalCode);
    out().write(tag.append('>').toString());
  }

  private StringBuilder select(String name, String id, String cssClass, String onChange, String additionalCode) {
    StringBuilder tag = new StringBuilder(1024);
    tag.append("<select");
    attr(tag, "name", name);
    attr(tag, "id", id);
    attr(tag, "class", cssClass != null ? cssClass : defaultInputClass);
    attr(tag, "onchange", onChange);
    additional(tag, additionalCode);
    tag.append('>');
    return tag;
  }

  private static void option(StringBuilder tag, String value, String htmlLabel, String selected) {
    tag.append("<option value=\"").append(escape(value)).append('"');
    if (value.equals(selected)) {
      tag.append(" selected");
    }
    tag.append('>').append(htmlLabel).append("</option>\n");
  }

  private void choices(String type, String name, Set<String> chosen, String id, String template, String onClick,
                       Collection options, String additionalCode) {
    String layout = template != null ? template : DEFAULT_TEMPLATE;
    StringBuilder buf = new StringBuilder(1024);
    if (options != null) {
      int i = 0;
      for (Object o : options) {
        String v = optionValue(o);
        StringBuilder tag = new StringBuilder(128);
        tag.append("<input type=\"").append(type).append('"');
        attr(tag, "name", name);
        attr(tag, "value", v);
        attr(tag, "id", id != null ? id + '_' + i : null);
        if (chosen.contains(v)) {
          tag.append(" checked");
        }
        attr(tag, "onclick", onClick);
        additional(tag, additionalCode);
        tag.append('>');
        buf.append(layout.replace("{INPUT}", tag).replace("{LABEL}", escape(optionLabel(o))));
        i++;
      }
    }
    out().write(buf.toString());
  }

  private void button(String type, String name, String value, String id, String cssClass, String onClick, String additionalCode) {
    StringBuilder tag = new StringBuilder(128);
    tag.append("<input type=\"").append(type).append('"');
    attr(tag, "name", name);
    attr(tag, "id", id);
    attr(tag, "value", value);
    attr(tag, "class", cssClass != null ? cssClass : defaultButtonClass);
    attr(tag, "onclick", onClick);
    additional(tag, additionalCode);
    out().write(tag.append('>').toString());
  }

  private void addCheck(String call) {
    if (checks != null) {
      checks.append("  ").append(call).append(";\n");
    }
  }

  private void requiredCheck(String name, String label) throws PalioException {
    addCheck("jsvRequired(form, " + js(name) + ", errors, "
        + js(translation("JSV.Field") + ' ' + fieldLabel(label, name) + ' ' + translation("JSV.NotNull")) + ')');
  }

  private void selectedCheck(String name, String label) throws PalioException {
    addCheck("jsvSelected(form, " + js(name) + ", errors, " + js(message("JSV.NotNullSel", label, name)) + ')');
  }

  private String dateMessages(String label, String name) throws PalioException {
    return js(translation("JSV.Field") + ' ' + fieldLabel(label, name) + ' ' + translation("JSV.NotNull")) + ", "
        + js(message("JSV.BadDate", label, name)) + ", " + js(message("JSV.TooSmallDate", label, name)) + ", "
        + js(message("JSV.TooBigDate", label, name));
  }

  private String message(String key, String label, String name) throws PalioException {
    return translation(key) + ' ' + fieldLabel(label, name);
  }

  private String translation(String key) throws PalioException {
    return current.getInstance().getModule("html").getModuleTranslation(key);
  }

  private static String fieldLabel(String label, String name) {
    return label != null ? label : name;
  }

  /* the name suffix of the date field part for a format letter, or null for text between parts */
  private static String datePartSuffix(char ch) {
    switch (ch) {
      case 'd': return "_day";
      case 'M': return "_mon";
      case 'y': return "_year";
      case 'h':
      case 'H': return "_hour";
      case 'm': return "_minutes";
      case 's': return "_secs";
      default: return null;
    }
  }

  private String formatDate(Date date, String pattern) {
    return new SimpleDateFormat(pattern, current.getLocale()).format(date);
  }

  /* a date as the JavaScript array [year, month (1-12), day, hour, minute, second], or null */
  private String dateArray(Date date) {
    if (date == null) {
      return "null";
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return "[" + cal.get(Calendar.YEAR) + "," + (cal.get(Calendar.MONTH) + 1) + "," + cal.get(Calendar.DAY_OF_MONTH) + ","
        + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) + "]";
  }

  private static String optionValue(Object option) {
    Object v = option instanceof Object[] ? ((Object[]) option)[0] : option;
    return v != null ? v.toString() : "";
  }

  private static String optionLabel(Object option) {
    if (option instanceof Object[]) {
      Object[] row = (Object[]) option;
      Object l = row.length > 1 ? row[1] : row[0];
      return l != null ? l.toString() : "";
    }
    return option != null ? option.toString() : "";
  }

  private static List<Object> asList(Object[] options) {
    return options != null ? Arrays.asList(options) : null;
  }

  private static Set<String> valueSet(Object[] values) {
    Set<String> set = new HashSet<String>();
    if (values != null) {
      for (Object v : values) {
        if (v != null) {
          set.add(v.toString());
        }
      }
    }
    return set;
  }

  private static boolean isTrue(Boolean b) {
    return b != null && b;
  }

  private static void attr(StringBuilder tag, String name, Object value) {
    if (value != null) {
      tag.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
    }
  }

  private static void additional(StringBuilder tag, String additionalCode) {
    if (additionalCode != null && additionalCode.length() > 0) {
      tag.append(' ').append(additionalCode);
    }
  }

  private static String regexpLiteral(String regexp) {
    return regexp.startsWith("/") ? regexp : "new RegExp(" + js(regexp) + ")";
  }

  /** text escaped for HTML content and attribute values */
  static String escape(String s) {
    StringBuilder b = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  /** a JavaScript string literal in double quotes */
  static String js(String s) {
    return '"' + jsContent(s) + '"';
  }

  /** a JavaScript string literal in single quotes, for use inside a double-quoted attribute */
  private static String jsq(String s) {
    return '\'' + jsContent(s) + '\'';
  }

  static String jsContent(String s) {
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
}
