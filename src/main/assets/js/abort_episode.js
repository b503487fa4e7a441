(function () {
  if (typeof window.abortEpisode === 'function') {
    window.abortEpisode();
  } else {
    poster.postMessage(JSON.stringify({ type: 'AbortEpisode', messageId: 'abort-' + Date.now() }));
  }
})();
