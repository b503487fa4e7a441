(function () {
  if (window.__voiceoverPatch || typeof HTMLMediaElement === 'undefined') return;
  window.__voiceoverPatch = true;
  var play = HTMLMediaElement.prototype.play;
  HTMLMediaElement.prototype.play = function () {
    var result = play.apply(this, arguments);
    if (result && typeof result.catch === 'function') {
      result.catch(function (error) {
        console.warn('Media playback failed: ' + error);
      });
    }
    return result;
  };
})();
