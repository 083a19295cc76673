/*
 * Sortable tables of module html (HTML.sortTable). The header links call
 *   sortTable(id, column, mode, order, type, dateFormat, colored)
 * id: id of the table body; column: cell index; mode: 'L' when the first column holds the order
 * number (renumbered after sorting), 'N' otherwise; order: a negative value sorts descending
 * first; type: T text, C currency, D date (read by dateFormat with date.js), F/I numbers;
 * colored: marks the sorted column. A second click on the same column reverses the order.
 * highlight(event, link) marks a row on the first click and opens link on a click on the marked row.
 */
var sortTableState = {};

function sortTableText(cell) {
  var text = cell.textContent != null ? cell.textContent : cell.innerText;
  return text.replace(/\u00a0/g, " ").replace(/^\s+|\s+$/g, "");
}

function sortTableNumber(text) {
  var s = text.replace(/[^0-9,.\-]/g, "");
  var comma = s.lastIndexOf(","), dot = s.lastIndexOf(".");
  if (comma > dot) s = s.replace(/\./g, "").replace(",", ".");
  else s = s.replace(/,/g, "");
  var n = parseFloat(s);
  return isNaN(n) ? null : n;
}

function sortTableKey(text, type, dateFormat) {
  if (text == "") return null;
  if (type == "T") return text.toLowerCase();
  if (type == "D") {
    var d = typeof dateParse == "function" ? dateParse(text, dateFormat) : null;
    return d ? d.getTime() : text;
  }
  var n = sortTableNumber(text);
  return n == null ? text : n;
}

function sortTableCompare(a, b) {
  if (a == b) return 0;
  if (a == null) return -1;
  if (b == null) return 1;
  if (typeof a != typeof b) { a = String(a); b = String(b); }
  if (typeof a == "string" && a.localeCompare) return a.localeCompare(b);
  return a < b ? -1 : 1;
}

function sortTable(id, column, mode, order, type, dateFormat, colored) {
  var body = document.getElementById(id);
  if (!body) return false;
  type = String(type || "T").charAt(0);
  var state = sortTableState[id];
  var descending;
  if (state && state.column == column) descending = !state.descending;
  else descending = Number(order) < 0;
  sortTableState[id] = { column: column, descending: descending };

  var rows = [];
  for (var i = 0; i < body.rows.length; i++) {
    var row = body.rows[i];
    var cell = row.cells[column];
    rows.push({ row: row, key: cell ? sortTableKey(sortTableText(cell), type, dateFormat) : null, index: i });
  }
  rows.sort(function (a, b) {
    var c = sortTableCompare(a.key, b.key);
    if (descending) c = -c;
    return c != 0 ? c : a.index - b.index;
  });
  for (var j = 0; j < rows.length; j++) {
    var r = rows[j].row;
    body.appendChild(r);
    r.className = r.className.replace(/\b(normalRow|alternateRow)\b/, j % 2 == 0 ? "normalRow" : "alternateRow");
    if (mode == "L" && r.cells.length > 0) r.cells[0].innerHTML = String(j + 1);
    if (colored) {
      for (var k = 0; k < r.cells.length; k++) {
        var c = r.cells[k];
        c.className = c.className.replace(/\s*\bsorted\b/g, "") + (k == column ? " sorted" : "");
      }
    }
  }
  var table = body.parentNode;
  if (colored && table && table.tHead && table.tHead.rows.length > 0) {
    var head = table.tHead.rows[0].cells;
    for (var h = 0; h < head.length; h++) {
      head[h].className = head[h].className.replace(/\s*\bsorted\b/g, "") + (h == column ? " sorted" : "");
    }
  }
  return false;
}

function highlight(event, link) {
  var e = event || window.event;
  var node = e.target || e.srcElement;
  while (node && node.tagName != "TR") node = node.parentNode;
  if (!node) return false;
  if (/\bhighlighted\b/.test(node.className)) {
    window.location.href = link;
    return false;
  }
  var rows = node.parentNode.rows;
  for (var i = 0; i < rows.length; i++) {
    rows[i].className = rows[i].className.replace(/\s*\bhighlighted\b/g, "");
  }
  node.className += " highlighted";
  return false;
}
