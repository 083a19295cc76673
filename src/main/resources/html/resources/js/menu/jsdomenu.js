/*
 * Menus of module html (MenuBuilder): JsMenu is a list of items shown at a point of the page,
 * with separators and submenus opened on hover; jsMenuPopup shows a menu at the mouse.
 * Classes: menu, menu-item, menu-item-over, menu-item-disabled, menu-submenu, menu-separator.
 */
var jsMenuClosers = [];

function jsMenuRect(element) {
  var r = element.getBoundingClientRect();
  var sx = window.pageXOffset || document.documentElement.scrollLeft;
  var sy = window.pageYOffset || document.documentElement.scrollTop;
  return { left: r.left + sx, top: r.top + sy, right: r.right + sx, bottom: r.bottom + sy };
}

function jsMenuCloseAll() {
  for (var i = 0; i < jsMenuClosers.length; i++) jsMenuClosers[i]();
}

function JsMenu(name, width) {
  var old = document.getElementById("jsMenu_" + name);
  if (old) old.parentNode.removeChild(old);
  this.name = name;
  this.openSub = null;
  this.subMenus = [];
  this.div = document.createElement("div");
  this.div.id = "jsMenu_" + name;
  this.div.className = "menu";
  this.div.style.position = "absolute";
  this.div.style.display = "none";
  if (width) this.div.style.width = width + "px";
  this.div.onmousedown = function (e) {
    e = e || window.event;
    if (e.stopPropagation) e.stopPropagation(); else e.cancelBubble = true;
  };
  document.body.appendChild(this.div);
}

JsMenu.prototype.hover = function (item, sub) {
  var self = this;
  item.onmouseover = function () {
    item.classList.add("menu-item-over");
    if (self.openSub && self.openSub !== sub) { self.openSub.hide(); self.openSub = null; }
    if (sub) {
      var r = jsMenuRect(item);
      sub.showAt(r.right, r.top);
      self.openSub = sub;
    }
  };
  item.onmouseout = function () {
    item.classList.remove("menu-item-over");
  };
};

JsMenu.prototype.addItem = function (label, url, active) {
  var item = document.createElement(active && url ? "a" : "span");
  item.className = active ? "menu-item" : "menu-item menu-item-disabled";
  item.innerHTML = label;
  if (active && url) {
    item.href = url.replace(/&amp;/g, "&");
    item.onclick = function () { setTimeout(jsMenuCloseAll, 0); return true; };
  }
  this.hover(item, null);
  this.div.appendChild(item);
};

JsMenu.prototype.addSeparator = function () {
  var separator = document.createElement("div");
  separator.className = "menu-separator";
  this.div.appendChild(separator);
};

JsMenu.prototype.addSubMenu = function (label, menu, active) {
  var item = document.createElement("span");
  item.className = active ? "menu-item menu-submenu" : "menu-item menu-submenu menu-item-disabled";
  item.innerHTML = label;
  this.subMenus.push(menu);
  this.hover(item, active ? menu : null);
  this.div.appendChild(item);
};

JsMenu.prototype.showAt = function (x, y) {
  this.div.style.left = (x || 0) + "px";
  this.div.style.top = (y || 0) + "px";
  this.div.style.display = "block";
};

JsMenu.prototype.hide = function () {
  if (this.openSub) { this.openSub.hide(); this.openSub = null; }
  this.div.style.display = "none";
};

/* shows menu at the mouse on the mouse button show (default 2, right) and hides it on hide (default 0, left) */
function jsMenuPopup(menu, show, hide) {
  if (show == null) show = 2;
  if (hide == null) hide = 0;
  document.addEventListener("mousedown", function (e) {
    if (e.button == show) {
      jsMenuCloseAll();
      menu.showAt(e.pageX, e.pageY);
    } else if (e.button == hide) {
      menu.hide();
    }
  }, false);
  if (show == 2) {
    document.addEventListener("contextmenu", function (e) { e.preventDefault(); }, false);
  }
  jsMenuClosers.push(function () { menu.hide(); });
}
