(function () {
  var infra = window.WisdomInfra;
  var status = document.getElementById('status');
  var content = document.getElementById('content');
  var started = false;
  var ended = false;

  function close() {
    if (ended) return;
    ended = true;
    infra.track({ type: 'FinishEpisode', stars: 0, score: 0 });
  }
  window.abortEpisode = close;

  infra.onMessage(function (message) {
    if (message.type === 'StartSuspendedEpisode' && !started) {
      started = true;
      var chart = (message.episodePayload && message.episodePayload.Chart) || {};
      var series = chart.series || [];
      status.textContent = series.length + ' series';
      series.forEach(function (samples, index) {
        var line = document.createElement('p');
        line.textContent = 'Series ' + index + ': ' + samples.length + ' samples, last ' +
            (samples.length ? samples[samples.length - 1] : '-');
        content.appendChild(line);
      });
      infra.track({ type: 'StartEpisode' });
    }
  });

  document.getElementById('finish').addEventListener('click', close);
  document.getElementById('abort').addEventListener('click', close);
  infra.send({ type: 'EpisodeReady' });
})();
