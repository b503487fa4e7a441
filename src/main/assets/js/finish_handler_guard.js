(function () {
  if (window.__finishHandlerGuard) return;
  window.__finishHandlerGuard = true;
  var finished = false;
  (window.__episodeMessageFilters = window.__episodeMessageFilters || []).push(function (message) {
    var isFinish = message.type === 'Tracking' && message.data && message.data.type === 'FinishEpisode';
    if (!isFinish) return true;
    if (finished) return false;
    finished = true;
    return true;
  });
})();
