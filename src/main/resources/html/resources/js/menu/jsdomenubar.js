/*
 * Menu bars of module html (MenuBuilder), built on menu/jsdomenu.js: JsMenuBar holds items that
 * open a JsMenu below them on a click, and keyboardListener(event) opens an item by Alt+its key
 * and closes it by Escape when the bar was made with keyboard support.
 * Classes: menubar, menubar-item, menubar-item-over, menubar-item-click, menubar-item-disabled.
 */
function JsMenuBar(name, keyboard) {
  var old = document.getElementById("jsMenuBar_" + name);
  if (old) old.parentNode.removeChild(old);
  var self = this;
  this.name = name;
  this.keyboard = keyboard;
  this.items = [];
  this.open = null;
  this.div = document.createElement("div");
  this.div.id = "jsMenuBar_" + name;
  this.div.className = "menubar";
  document.addEventListener("mousedown", function (e) {
    if (self.open && !self.div.contains(e.target)) self.close();
  }, false);
  jsMenuClosers.push(function () { self.close(); });
}

JsMenuBar.prototype.addItem = function (label, menu, width, active, keyCode) {
  var self = this;
  var item = document.createElement("span");
  item.className = active ? "menubar-item" : "menubar-item menubar-item-disabled";
  item.innerHTML = label;
  if (width) {
    item.style.display = "inline-block";
    item.style.width = width + "px";
  }
  var entry = { item: item, menu: menu, key: keyCode, active: active };
  this.items.push(entry);
  if (active) {
    item.onmousedown = function (e) {
      e = e || window.event;
      if (e.stopPropagation) e.stopPropagation(); else e.cancelBubble = true;
      if (self.open === entry) self.close(); else self.openItem(entry);
      return false;
    };
    item.onmouseover = function () {
      if (self.open && self.open !== entry) self.openItem(entry);
      else if (!self.open) item.classList.add("menubar-item-over");
    };
    item.onmouseout = function () {
      item.classList.remove("menubar-item-over");
    };
  }
  this.div.appendChild(item);
};

JsMenuBar.prototype.openItem = function (entry) {
  this.close();
  entry.item.classList.remove("menubar-item-over");
  entry.item.classList.add("menubar-item-click");
  var r = jsMenuRect(entry.item);
  entry.menu.showAt(r.left, r.bottom);
  this.open = entry;
};

JsMenuBar.prototype.close = function () {
  if (!this.open) return;
  this.open.menu.hide();
  this.open.item.classList.remove("menubar-item-click");
  this.open = null;
};

JsMenuBar.prototype.placeAt = function (x, y) {
  this.div.style.position = "absolute";
  this.div.style.left = (x || 0) + "px";
  this.div.style.top = (y || 0) + "px";
  document.body.appendChild(this.div);
};

JsMenuBar.prototype.placeIn = function (id) {
  var container = document.getElementById(id);
  (container || document.body).appendChild(this.div);
};

JsMenuBar.prototype.keyboardListener = function (event) {
  if (!this.keyboard) return true;
  var e = event || window.event;
  var key = e.keyCode || e.which;
  if (key == 27) {
    this.close();
    return true;
  }
  if (!e.altKey) return true;
  for (var i = 0; i < this.items.length; i++) {
    var entry = this.items[i];
    if (entry.active && entry.key != null && entry.key == key) {
      if (this.open === entry) this.close(); else this.openItem(entry);
      if (e.preventDefault) e.preventDefault();
      return false;
    }
  }
  return true;
};
