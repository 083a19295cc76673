package palio.modules.html;

import palio.Current;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

/**
 * Builds the menus and menu bars of the html module for one request (kept in the module data
 * "html.MenuBuilder"). Each menu call writes a script defining <code>createMenu()</code> (popup and
 * positioned menus) and <code>createMenuBar()</code> (menu bars), each holding every menu defined so
 * far on the page, so the last definition builds them all; the page runs them when loaded. The objects
 * come from menu/jsdomenu.js and menu/jsdomenubar.js; a menu or bar is the global named as given, so
 * <code>NAME.keyboardListener(event)</code> reaches a bar.
 */
public class MenuBuilder {

  private final Current current;
  /** statements of createMenu() */
  private final StringBuilder menus = new StringBuilder(1024);
  /** statements of createMenuBar() */
  private final StringBuilder bars = new StringBuilder(1024);

  /** statements of the menu or bar being defined */
  private StringBuilder target;
  /** JavaScript reference of the menu being filled; null outside one */
  private String menu;
  /** JavaScript reference of the menu bar being filled; null outside one */
  private String bar;

  public MenuBuilder(Current current) {
    this.current = current;
  }

  /**
   * Defines a popup menu shown at the mouse on the mouse button showValue (0 left, 1 middle, 2 right;
   * default 2) and hidden on hideValue (default 0) outside it.
   */
  public void createPopupMenu(String name, Long width, Long showValue, Long hideValue, PalioCode code) throws PalioException {
    String ref = ref(name);
    target = menus;
    target.append(ref).append(" = new JsMenu(").append(FormBuilder.js(name)).append(", ").append(number(width)).append(");\n");
    fill(ref, code);
    target.append("jsMenuPopup(").append(ref).append(", ").append(number(showValue)).append(", ").append(number(hideValue)).append(");\n");
    target = null;
    writeScript();
  }

  /**
   * Defines a menu shown at x, y of the page.
   */
  public void createMenu(String name, Long width, Long x, Long y, PalioCode code) throws PalioException {
    String ref = ref(name);
    target = menus;
    target.append(ref).append(" = new JsMenu(").append(FormBuilder.js(name)).append(", ").append(number(width)).append(");\n");
    fill(ref, code);
    target.append(ref).append(".showAt(").append(number(x)).append(", ").append(number(y)).append(");\n");
    target = null;
    writeScript();
  }

  /**
   * Defines a menu bar placed at x, y of the page.
   * @param keyboardSupport true to let NAME.keyboardListener(event) open items by Alt+key and close them by Escape
   */
  public void createMenuBar(String name, Long x, Long y, Boolean keyboardSupport, PalioCode code) throws PalioException {
    String ref = startBar(name, keyboardSupport, code);
    bars.append(ref).append(".placeAt(").append(number(x)).append(", ").append(number(y)).append(");\n");
    writeScript();
  }

  /**
   * Defines a menu bar placed inside the element with the id staticId.
   */
  public void createMenuBar(String name, String staticId, Boolean keyboardSupport, PalioCode code) throws PalioException {
    String ref = startBar(name, keyboardSupport, code);
    bars.append(ref).append(".placeIn(").append(FormBuilder.js(staticId)).append(");\n");
    writeScript();
  }

  /**
   * Adds to the menu bar being defined an item that opens the menu name, filled by code.
   * @param keyCode key that opens the item together with Alt (or null)
   */
  public void addMenuBarItem(String name, String label, Long width, Boolean active, Long keyCode, PalioCode code) throws PalioException {
    if (bar == null) {
      return;
    }
    String ref = ref(name);
    target.append(ref).append(" = new JsMenu(").append(FormBuilder.js(name)).append(", ").append(number(width)).append(");\n");
    fill(ref, code);
    target.append(bar).append(".addItem(").append(FormBuilder.js(label)).append(", ").append(ref).append(", ")
        .append(number(width)).append(", ").append(active == null || active).append(", ").append(number(keyCode)).append(");\n");
  }

  /**
   * Adds an item opening url to the menu being defined; an inactive item is shown disabled.
   */
  public void addMenuItem(String label, String url, Boolean active) {
    if (menu == null) {
      return;
    }
    target.append(menu).append(".addItem(").append(FormBuilder.js(label)).append(", ")
        .append(url != null ? FormBuilder.js(url) : "null").append(", ").append(active == null || active).append(");\n");
  }

  public void addMenuSeparator() {
    if (menu == null) {
      return;
    }
    target.append(menu).append(".addSeparator();\n");
  }

  /**
   * Adds to the menu being defined an item that opens the submenu name, filled by code.
   */
  public void addSubMenu(String name, String label, Long width, Boolean active, PalioCode code) throws PalioException {
    if (menu == null) {
      return;
    }
    String parent = menu;
    String ref = ref(name);
    target.append(ref).append(" = new JsMenu(").append(FormBuilder.js(name)).append(", ").append(number(width)).append(");\n");
    fill(ref, code);
    target.append(parent).append(".addSubMenu(").append(FormBuilder.js(label)).append(", ").append(ref).append(", ")
        .append(active == null || active).append(");\n");
  }

  // ----------------------------------------------------------------  HELPERS

  private String startBar(String name, Boolean keyboardSupport, PalioCode code) throws PalioException {
    String ref = ref(name);
    target = bars;
    bars.append(ref).append(" = new JsMenuBar(").append(FormBuilder.js(name)).append(", ")
        .append(keyboardSupport != null && keyboardSupport).append(");\n");
    String outerBar = bar;
    bar = ref;
    try {
      if (code != null) {
        PalioCompiler.execute(code.code);
      }
    } finally {
      bar = outerBar;
      target = null;
    }
    return ref;
  }

  /* runs code with ref as the menu the items go to */
  private void fill(String ref, PalioCode code) throws PalioException {
    StringBuilder outerTarget = target;
    String outerMenu = menu;
    menu = ref;
    try {
      if (code != null) {
        PalioCompiler.execute(code.code);
      }
    } finally {
      menu = outerMenu;
      target = outerTarget;
    }
  }

  private void writeScript() {
    StringBuilder buf = new StringBuilder(menus.length() + bars.length() + 128);
    buf.append("<script type=\"text/javascript\">\n");
    buf.append("function createMenu() {\n").append(menus).append("}\n");
    buf.append("function createMenuBar() {\n").append(bars).append("}\n");
    buf.append("</script>\n");
    current.getWriter().write(buf.toString());
  }

  private static String ref(String name) {
    return "window[" + FormBuilder.js(name) + "]";
  }

  private static String number(Long value) {
    return value != null ? value.toString() : "null";
  }
}
