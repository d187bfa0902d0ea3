// Shows the welcome message from /rest/jiraclient/1.0/message; closing it dismisses it for the user (DELETE).
(function () {
  var url = (window.contextPath || '') + '/rest/jiraclient/1.0/message';
  var get = new XMLHttpRequest();
  get.open('GET', url);
  get.onload = function () {
    var message = get.status === 200 && JSON.parse(get.responseText).message;
    if (!message) return;
    var banner = document.createElement('div');
    banner.textContent = message + ' ';
    var close = document.createElement('button');
    close.textContent = '\u00d7';
    close.onclick = function () {
      var del = new XMLHttpRequest();
      del.open('DELETE', url);
      del.send();
      banner.parentNode.removeChild(banner);
    };
    banner.appendChild(close);
    document.body.insertBefore(banner, document.body.firstChild);
  };
  get.send();
})();
