/*
 * Tooltips of module html: addTooltip(elementId, content, delay) shows content (HTML) in the
 * element with id "tooltip" (class tooltip; made when missing) next to the mouse while it is over
 * the element, after delay milliseconds.
 */
function tooltipBox() {
  var box = document.getElementById("tooltip");
  if (!box) {
    box = document.createElement("div");
    box.id = "tooltip";
    box.className = "tooltip";
    document.body.appendChild(box);
  }
  return box;
}

function tooltipAttach(element, content, delay) {
  var timer = null, x = 0, y = 0;
  function place() {
    var box = tooltipBox();
    box.style.position = "absolute";
    box.style.left = (x + 12) + "px";
    box.style.top = (y + 16) + "px";
  }
  element.addEventListener("mouseover", function (e) {
    x = e.pageX; y = e.pageY;
    if (timer) clearTimeout(timer);
    timer = setTimeout(function () {
      var box = tooltipBox();
      box.innerHTML = content;
      place();
      box.style.display = "block";
    }, delay || 0);
  }, false);
  element.addEventListener("mousemove", function (e) {
    x = e.pageX; y = e.pageY;
    if (tooltipBox().style.display == "block") place();
  }, false);
  element.addEventListener("mouseout", function () {
    if (timer) { clearTimeout(timer); timer = null; }
    tooltipBox().style.display = "none";
  }, false);
}

function addTooltip(elementId, content, delay) {
  var element = document.getElementById(elementId);
  if (element) {
    tooltipAttach(element, content, delay);
  } else {
    window.addEventListener("load", function () {
      var e = document.getElementById(elementId);
      if (e) tooltipAttach(e, content, delay);
    }, false);
  }
}
