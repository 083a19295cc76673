/*
 * Form checks of module html (FormBuilder). The function a form's onsubmit calls runs these with
 * the form, the field name, the array the messages go to and the messages to give.
 */
function jsvFields(form, name) {
  var f = form.elements[name];
  if (!f) return [];
  if (f.tagName) return [f];
  var list = [];
  for (var i = 0; i < f.length; i++) list.push(f[i]);
  return list;
}

function jsvValue(form, name) {
  var fields = jsvFields(form, name);
  for (var i = 0; i < fields.length; i++) {
    var f = fields[i];
    if (f.type == "checkbox" || f.type == "radio") {
      if (f.checked) return f.value;
    } else {
      return String(f.value).replace(/^\s+|\s+$/g, "");
    }
  }
  return "";
}

function jsvRequired(form, name, errors, message) {
  if (jsvValue(form, name) == "") errors.push(message);
}

function jsvPattern(form, name, regexp, errors, message) {
  var v = jsvValue(form, name);
  if (v != "" && !regexp.test(v)) errors.push(message);
}

function jsvSelected(form, name, errors, message) {
  var fields = jsvFields(form, name);
  for (var i = 0; i < fields.length; i++) {
    var f = fields[i];
    if (f.tagName == "SELECT") {
      for (var j = 0; j < f.options.length; j++) {
        if (f.options[j].selected && f.options[j].value != "") return;
      }
    } else if (f.checked) {
      return;
    }
  }
  errors.push(message);
}

function jsvPesel(form, name, errors, tooShortMessage, badDataMessage) {
  var v = jsvValue(form, name);
  if (v == "") return;
  if (!/^\d+$/.test(v) || v.length > 11) { errors.push(badDataMessage); return; }
  if (v.length < 11) { errors.push(tooShortMessage); return; }
  var weights = [1, 3, 7, 9, 1, 3, 7, 9, 1, 3], sum = 0;
  for (var i = 0; i < 10; i++) sum += weights[i] * parseInt(v.charAt(i), 10);
  if ((10 - sum % 10) % 10 != parseInt(v.charAt(10), 10)) errors.push(badDataMessage);
}

function jsvNumber(form, name, decimalSeparator, groupingSeparator, min, max, errors, formatMessage, dataMessage) {
  var v = jsvValue(form, name);
  if (v == "") return;
  v = v.split(groupingSeparator).join("").replace(/[\s\u00a0\u202f]/g, "").split(decimalSeparator).join(".");
  if (!/^[-+]?\d+(\.\d+)?$/.test(v)) { errors.push(formatMessage); return; }
  var n = parseFloat(v);
  if ((min != null && n < min) || (max != null && n > max)) errors.push(dataMessage);
}

/* compares date parts [y, M, d, H, m, s] over the first count of them */
function jsvCompareDate(parts, limit, count) {
  for (var i = 0; i < count; i++) {
    if (parts[i] != limit[i]) return parts[i] < limit[i] ? -1 : 1;
  }
  return 0;
}

function jsvCheckLimits(parts, count, after, before, errors, tooSmallMessage, tooBigMessage) {
  if (after && jsvCompareDate(parts, after, count) < 0) errors.push(tooSmallMessage);
  else if (before && jsvCompareDate(parts, before, count) > 0) errors.push(tooBigMessage);
}

/* a date split into the fields NAME_day, NAME_mon (a list), NAME_year, NAME_hour, NAME_minutes, NAME_secs */
function jsvDate(form, name, notNull, after, before, errors, notNullMessage, badDateMessage, tooSmallMessage, tooBigMessage) {
  var names = ["_year", "_mon", "_day", "_hour", "_minutes", "_secs"];
  var defaults = [1970, 1, 1, 0, 0, 0];
  var parts = [], present = 0, filled = 0, bad = false;
  for (var i = 0; i < names.length; i++) {
    var f = form.elements[name + names[i]];
    if (!f) { parts.push(defaults[i]); continue; }
    present++;
    var n;
    if (f.tagName == "SELECT") {
      n = f.selectedIndex > 0 ? f.selectedIndex : null;
    } else {
      var v = String(f.value).replace(/^\s+|\s+$/g, "");
      n = v == "" ? null : (/^\d+$/.test(v) ? parseInt(v, 10) : NaN);
    }
    if (n == null) { parts.push(null); continue; }
    filled++;
    if (isNaN(n)) bad = true;
    if (i == 0 && f.maxLength == 2 && n < 100) n += 2000;
    parts.push(n);
  }
  if (present == 0) return;
  if (filled == 0) {
    if (notNull) errors.push(notNullMessage);
    return;
  }
  if (bad || filled < present) { errors.push(badDateMessage); return; }
  var d = new Date(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
  if (d.getFullYear() != parts[0] || d.getMonth() != parts[1] - 1 || d.getDate() != parts[2]
      || d.getHours() != parts[3] || d.getMinutes() != parts[4] || d.getSeconds() != parts[5]) {
    errors.push(badDateMessage);
    return;
  }
  jsvCheckLimits(parts, form.elements[name + "_hour"] ? 6 : 3, after, before, errors, tooSmallMessage, tooBigMessage);
}

/* a date written in one field in a Java date format (read with date.js) */
function jsvDateText(form, name, format, notNull, after, before, errors, notNullMessage, badDateMessage, tooSmallMessage, tooBigMessage) {
  var v = jsvValue(form, name);
  if (v == "") {
    if (notNull) errors.push(notNullMessage);
    return;
  }
  var d = dateParse(v, format);
  if (d === undefined) return;
  if (d == null) { errors.push(badDateMessage); return; }
  var parts = [d.getFullYear(), d.getMonth() + 1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds()];
  jsvCheckLimits(parts, /[Hhkm]/.test(format) ? 6 : 3, after, before, errors, tooSmallMessage, tooBigMessage);
}

/* true when no field of the form other than hidden fields and buttons is filled in */
function jsvIsEmpty(form) {
  for (var i = 0; i < form.elements.length; i++) {
    var f = form.elements[i];
    if (!f.name || /^(hidden|submit|reset|button|image)$/.test(f.type) || f.tagName == "BUTTON" || f.tagName == "FIELDSET") continue;
    if (f.type == "checkbox" || f.type == "radio") {
      if (f.checked) return false;
    } else if (f.tagName == "SELECT") {
      for (var j = 0; j < f.options.length; j++) {
        if (f.options[j].selected && f.options[j].value != "") return false;
      }
    } else if (String(f.value).replace(/^\s+|\s+$/g, "") != "") {
      return false;
    }
  }
  return true;
}

function jsvReport(title, errors) {
  alert(title + ":\n\n" + errors.join("\n"));
}
