/*
 * Date picker of module html (HTML.calendarShow, HTML.calendarShowInline, FormBuilder.calendarField).
 *   showCalendar(id, positionId, format, timeMode, closeOnSelect, align)
 *     opens a calendar by the element positionId for the field id; align: first letter B (below)
 *     or T (above), second l (left edges aligned) or r (right edges aligned).
 *   showFlatCalendar(id, containerId, format, timeMode, closeOnSelect)
 *     draws the calendar inside the element containerId (the page body when missing).
 * format is a Java date pattern (y, M, MMM, MMMM, d, H, h, m, s, a); when it has hours the
 * calendar shows the time, in 24 or 12 hour form after timeMode ('24', '12' or null).
 * Texts come from calendarNames (English here; calendar-XX.js replace them).
 */
var calendarNames = {
  months: ["January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"],
  days: ["Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"],
  firstDay: 0,
  today: "Today",
  close: "Close",
  time: "Time"
};

var calendarPopup = null;

function calendarPad(n, len) {
  var s = String(n);
  while (s.length < len) s = "0" + s;
  return s;
}

function calendarFormat(date, format) {
  var out = "", i = 0;
  while (i < format.length) {
    var ch = format.charAt(i), end = i;
    while (end < format.length && format.charAt(end) == ch) end++;
    var len = end - i;
    if (ch == "'") {
      var close = format.indexOf("'", i + 1);
      if (close < 0) close = format.length;
      out += close == i + 1 ? "'" : format.substring(i + 1, close);
      i = close + 1;
      continue;
    }
    switch (ch) {
      case "y": out += len == 2 ? calendarPad(date.getFullYear() % 100, 2) : calendarPad(date.getFullYear(), len); break;
      case "M":
        if (len >= 4) out += calendarNames.months[date.getMonth()];
        else if (len == 3) out += calendarNames.months[date.getMonth()].substring(0, 3);
        else out += calendarPad(date.getMonth() + 1, len);
        break;
      case "d": out += calendarPad(date.getDate(), len); break;
      case "H": out += calendarPad(date.getHours(), len); break;
      case "h": out += calendarPad(date.getHours() % 12 == 0 ? 12 : date.getHours() % 12, len); break;
      case "m": out += calendarPad(date.getMinutes(), len); break;
      case "s": out += calendarPad(date.getSeconds(), len); break;
      case "a": out += date.getHours() < 12 ? "AM" : "PM"; break;
      default: out += format.substring(i, end);
    }
    i = end;
  }
  return out;
}

/* reads text by format; null when it does not fit */
function calendarParse(text, format) {
  var v = { y: new Date().getFullYear(), M: 0, d: 1, H: 0, m: 0, s: 0 }, pm = null, h12 = null;
  var pos = 0, i = 0;
  while (i < format.length) {
    var ch = format.charAt(i), end = i;
    while (end < format.length && format.charAt(end) == ch) end++;
    var len = end - i;
    if (ch == "'") {
      var close = format.indexOf("'", i + 1);
      if (close < 0) close = format.length;
      var lit = close == i + 1 ? "'" : format.substring(i + 1, close);
      if (text.substr(pos, lit.length) != lit) return null;
      pos += lit.length;
      i = close + 1;
      continue;
    }
    if (ch == "M" && len >= 3) {
      var found = -1, rest = text.substring(pos).toLowerCase();
      for (var k = 0; k < 12 && found < 0; k++) {
        var name = calendarNames.months[k].toLowerCase();
        if (len >= 4 && rest.indexOf(name) == 0) { found = k; pos += name.length; }
        else if (len == 3 && rest.indexOf(name.substring(0, 3)) == 0) { found = k; pos += 3; }
      }
      if (found < 0) return null;
      v.M = found;
    } else if (/[yMdHhms]/.test(ch)) {
      var m = /^\d+/.exec(text.substring(pos));
      if (!m) return null;
      var digits = m[0];
      if (end < format.length && /[yMdHhms]/.test(format.charAt(end)) && digits.length > len) digits = digits.substring(0, len);
      pos += digits.length;
      var n = parseInt(digits, 10);
      if (ch == "y") v.y = len == 2 && digits.length <= 2 ? 2000 + n : n;
      else if (ch == "M") v.M = n - 1;
      else if (ch == "h") h12 = n;
      else v[ch] = n;
    } else if (ch == "a") {
      var ap = /^(AM|PM)/i.exec(text.substring(pos));
      if (!ap) return null;
      pm = ap[0].toUpperCase() == "PM";
      pos += 2;
    } else {
      if (text.substr(pos, len) != format.substring(i, end)) return null;
      pos += len;
    }
    i = end;
  }
  if (h12 != null) v.H = (h12 % 12) + (pm ? 12 : 0);
  var date = new Date(v.y, v.M, v.d, v.H, v.m, v.s);
  return date.getMonth() == v.M && date.getDate() == v.d ? date : null;
}

function CalendarWidget(fieldId, format, timeMode, closeOnSelect) {
  this.field = document.getElementById(fieldId);
  this.format = format;
  this.showTime = /[Hh]/.test(format);
  this.hour12 = timeMode == "12" || (timeMode == null && format.indexOf("h") >= 0);
  this.closeOnSelect = closeOnSelect;
  var date = this.field && this.field.value ? calendarParse(this.field.value, format) : null;
  this.selected = date;
  this.date = date ? new Date(date.getTime()) : new Date();
  if (!this.showTime) this.date.setHours(0, 0, 0, 0);
  this.div = document.createElement("div");
  this.div.className = "calendar";
  this.div.style.backgroundColor = "#ffffff";
  this.div.style.border = "1px solid #808080";
  this.div.style.zIndex = 1000;
  this.div.onmousedown = function (e) {
    e = e || window.event;
    if (e.stopPropagation) e.stopPropagation(); else e.cancelBubble = true;
  };
}

CalendarWidget.prototype.cell = function (row, html, className, onclick) {
  var td = row.insertCell(-1);
  td.innerHTML = html;
  if (className) td.className = className;
  if (onclick) td.onclick = onclick;
  return td;
};

CalendarWidget.prototype.draw = function () {
  var self = this, d = this.date;
  this.div.innerHTML = "";
  var table = document.createElement("table");
  var head = table.insertRow(-1);
  this.cell(head, "&laquo;", "calendar-nav", function () { self.move(-12); });
  this.cell(head, "&lsaquo;", "calendar-nav", function () { self.move(-1); });
  var title = this.cell(head, calendarNames.months[d.getMonth()] + " " + d.getFullYear(), "calendar-title");
  title.colSpan = 3;
  this.cell(head, "&rsaquo;", "calendar-nav", function () { self.move(1); });
  this.cell(head, "&raquo;", "calendar-nav", function () { self.move(12); });

  var names = table.insertRow(-1);
  names.className = "calendar-weekdays";
  for (var w = 0; w < 7; w++) this.cell(names, calendarNames.days[(w + calendarNames.firstDay) % 7]);

  var first = new Date(d.getFullYear(), d.getMonth(), 1);
  var start = new Date(first.getTime());
  start.setDate(1 - (first.getDay() - calendarNames.firstDay + 7) % 7);
  var today = new Date();
  for (var r = 0; r < 6; r++) {
    var row = table.insertRow(-1);
    for (var c = 0; c < 7; c++) {
      var day = new Date(start.getFullYear(), start.getMonth(), start.getDate() + r * 7 + c);
      var cls = "calendar-day";
      if (day.getMonth() != d.getMonth()) cls += " calendar-other";
      if (day.getDay() == 0 || day.getDay() == 6) cls += " calendar-weekend";
      if (day.toDateString() == today.toDateString()) cls += " calendar-today";
      if (this.selected && day.toDateString() == this.selected.toDateString()) cls += " calendar-selected";
      this.cell(row, String(day.getDate()), cls, this.picker(day));
    }
  }

  if (this.showTime) {
    var timeRow = table.insertRow(-1);
    this.cell(timeRow, calendarNames.time).colSpan = 2;
    var timeCell = this.cell(timeRow, "");
    timeCell.colSpan = 5;
    var hours = d.getHours();
    this.hourInput = this.input(timeCell, this.hour12 ? (hours % 12 == 0 ? 12 : hours % 12) : hours);
    timeCell.appendChild(document.createTextNode(":"));
    this.minuteInput = this.input(timeCell, d.getMinutes());
    if (this.hour12) {
      this.ampm = document.createElement("select");
      this.ampm.options[0] = new Option("AM", "AM");
      this.ampm.options[1] = new Option("PM", "PM");
      this.ampm.selectedIndex = hours < 12 ? 0 : 1;
      timeCell.appendChild(this.ampm);
    }
  }

  var foot = table.insertRow(-1);
  foot.className = "calendar-footer";
  this.cell(foot, calendarNames.today, "calendar-nav", function () { var t = new Date(); self.pick(new Date(t.getFullYear(), t.getMonth(), t.getDate())); }).colSpan = 4;
  if (this.popup) this.cell(foot, calendarNames.close, "calendar-nav", function () { self.close(); }).colSpan = 3;
  this.div.appendChild(table);
};

CalendarWidget.prototype.input = function (parent, value) {
  var input = document.createElement("input");
  input.type = "text";
  input.size = 2;
  input.maxLength = 2;
  input.value = calendarPad(value, 2);
  parent.appendChild(input);
  return input;
};

CalendarWidget.prototype.picker = function (day) {
  var self = this;
  return function () { self.pick(day); };
};

CalendarWidget.prototype.move = function (months) {
  this.readTime();
  this.date = new Date(this.date.getFullYear(), this.date.getMonth() + months, 1, this.date.getHours(), this.date.getMinutes());
  this.draw();
};

CalendarWidget.prototype.readTime = function () {
  if (!this.showTime) return;
  var h = parseInt(this.hourInput.value, 10), m = parseInt(this.minuteInput.value, 10);
  if (isNaN(h)) h = 0;
  if (isNaN(m)) m = 0;
  if (this.hour12) h = (h % 12) + (this.ampm.selectedIndex == 1 ? 12 : 0);
  this.date.setHours(Math.min(Math.max(h, 0), 23), Math.min(Math.max(m, 0), 59), 0, 0);
};

CalendarWidget.prototype.pick = function (day) {
  this.readTime();
  var d = new Date(day.getFullYear(), day.getMonth(), day.getDate(), this.date.getHours(), this.date.getMinutes(), 0);
  this.date = d;
  this.selected = d;
  if (this.field) {
    this.field.value = calendarFormat(d, this.format);
    if (this.field.onchange) this.field.onchange();
  }
  if (this.popup && this.closeOnSelect) this.close();
  else this.draw();
};

CalendarWidget.prototype.close = function () {
  if (this.div.parentNode) this.div.parentNode.removeChild(this.div);
  if (calendarPopup === this) calendarPopup = null;
};

function showCalendar(id, positionId, format, timeMode, closeOnSelect, align) {
  if (calendarPopup) calendarPopup.close();
  var cal = new CalendarWidget(id, format, timeMode, closeOnSelect);
  cal.popup = true;
  cal.draw();
  cal.div.style.position = "absolute";
  cal.div.style.visibility = "hidden";
  document.body.appendChild(cal.div);
  var anchor = document.getElementById(positionId) || cal.field;
  var r = anchor ? anchor.getBoundingClientRect() : { left: 0, top: 0, right: 0, bottom: 0 };
  var sx = window.pageXOffset || document.documentElement.scrollLeft;
  var sy = window.pageYOffset || document.documentElement.scrollTop;
  align = align || "Bl";
  var top = align.charAt(0) == "T" ? r.top + sy - cal.div.offsetHeight : r.bottom + sy;
  var left = align.charAt(1) == "r" ? r.right + sx - cal.div.offsetWidth : r.left + sx;
  cal.div.style.left = Math.max(left, 0) + "px";
  cal.div.style.top = Math.max(top, 0) + "px";
  cal.div.style.visibility = "visible";
  calendarPopup = cal;
  return false;
}

function showFlatCalendar(id, containerId, format, timeMode, closeOnSelect) {
  var cal = new CalendarWidget(id, format, timeMode, closeOnSelect);
  cal.popup = false;
  cal.draw();
  var container = document.getElementById(containerId) || document.body;
  container.appendChild(cal.div);
  return false;
}

document.addEventListener("mousedown", function () {
  if (calendarPopup) calendarPopup.close();
}, false);
