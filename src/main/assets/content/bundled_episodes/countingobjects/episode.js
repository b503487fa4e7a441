(function () {
  var infra = window.WisdomInfra;
  var params = infra.parameters();
  var status = document.getElementById('status');
  var started = false;
  var ended = false;

  if (params.hideCloseButton === 'true') {
    document.getElementById('abort').style.display = 'none';
  }

  function finish() {
    if (!started || ended) return;
    ended = true;
    infra.track({ type: 'SubmitSolution', correct: true });
    infra.track({ type: 'CompletedProblem' });
    infra.track({ type: 'FinishEpisode', stars: 3, score: 100 });
    status.textContent = 'Finished';
  }

  window.abortEpisode = function () {
    if (ended) return;
    ended = true;
    infra.send({ type: 'AbortEpisode' });
  };

  infra.onMessage(function (message) {
    if (message.type === 'StartSuspendedEpisode' && !started) {
      started = true;
      status.textContent = 'How many? Press Finish when done.';
      infra.track({ type: 'StartEpisode', slug: params.slug });
      infra.track({ type: 'PresentProblem' });
    }
  });

  document.getElementById('finish').addEventListener('click', finish);
  document.getElementById('abort').addEventListener('click', window.abortEpisode);

  infra.send({ type: 'EpisodeReady' });
})();
