(function () {
  if (window.__episodeMessageForwarder) return;
  window.__episodeMessageForwarder = true;
  var filters = window.__episodeMessageFilters = window.__episodeMessageFilters || [];

  function forward(data) {
    if (!data || typeof data !== 'object' || !data.type) return;
    for (var i = 0; i < filters.length; i++) {
      if (!filters[i](data)) return;
    }
    poster.postMessage(JSON.stringify(data));
  }

  var queued = window.__episodeMessageQueue || [];
  window.__episodeMessageQueue = null;
  queued.forEach(forward);

  window.addEventListener('message', function (event) {
    forward(event.data);
  });
})();
