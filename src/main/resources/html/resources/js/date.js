/*
 * Date parsing for module html: dateParse(text, format) reads text by a Java date pattern
 * (y, M, d, H, h, m, s, S, a; 'quoted' text; any other character must match itself).
 * Returns a Date, null when the text does not fit the pattern, or undefined when the pattern
 * holds parts given as text (month or day names), which are not read here.
 */
function dateParse(text, format) {
  var parts = { y: 1970, M: 1, d: 1, H: 0, m: 0, s: 0, S: 0 };
  var pm = null, hour12 = null;
  var pos = 0, i = 0;
  text = String(text);
  while (i < format.length) {
    var ch = format.charAt(i);
    var end = i;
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
    if ((ch == "M" && len >= 3) || ch == "E") return undefined;
    if (/[yMdHhkKmsS]/.test(ch)) {
      var m = /^\d+/.exec(text.substring(pos));
      if (!m) return null;
      var digits = m[0];
      if (end < format.length && /[yMdHhkKmsS]/.test(format.charAt(end)) && digits.length > len) digits = digits.substring(0, len);
      pos += digits.length;
      var n = parseInt(digits, 10);
      if (ch == "y") parts.y = (len == 2 && digits.length <= 2) ? 2000 + n : n;
      else if (ch == "h" || ch == "K") hour12 = n;
      else if (ch == "k") parts.H = n == 24 ? 0 : n;
      else parts[ch] = n;
    } else if (ch == "a") {
      var ap = /^(AM|PM)/i.exec(text.substring(pos));
      if (!ap) return null;
      pm = ap[0].toUpperCase() == "PM";
      pos += 2;
    } else {
      for (var k = 0; k < len; k++) {
        if (text.charAt(pos) != ch) return null;
        pos++;
      }
    }
    i = end;
  }
  if (pos != text.length) return null;
  if (hour12 != null) parts.H = (hour12 % 12) + (pm ? 12 : 0);
  var date = new Date(parts.y, parts.M - 1, parts.d, parts.H, parts.m, parts.s, parts.S);
  if (date.getFullYear() != parts.y || date.getMonth() != parts.M - 1 || date.getDate() != parts.d
      || date.getHours() != parts.H || date.getMinutes() != parts.m || date.getSeconds() != parts.s) return null;
  return date;
}
