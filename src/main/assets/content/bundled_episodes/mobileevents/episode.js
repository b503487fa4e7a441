(function () {
  var infra = window.WisdomInfra;
  var status = document.getElementById('status');
  var content = document.getElementById('content');
  var started = false;

  function log(text) {
    var line = document.createElement('p');
    line.textContent = text;
    content.appendChild(line);
  }

  function button(label, action) {
    var element = document.createElement('button');
    element.textContent = label;
    element.addEventListener('click', action);
    content.appendChild(element);
  }

  window.abortEpisode = function () { infra.send({ type: 'AbortEpisode' }); };

  button('Present problem', function () { infra.track({ type: 'PresentProblem' }); });
  button('Correct', function () { infra.track({ type: 'SubmitSolution', correct: true }); });
  button('Wrong', function () { infra.track({ type: 'SubmitSolution', correct: false }); });
  button('Complete problem', function () { infra.track({ type: 'CompletedProblem' }); });
  button('Progress', function () { infra.track({ type: 'EpisodeProgressUpdate', stars: 1, score: 50 }); });

  infra.onMessage(function (message) {
    log('Received ' + message.type);
    if (message.type === 'StartSuspendedEpisode' && !started) {
      started = true;
      status.textContent = 'Running';
      infra.track({ type: 'StartEpisode' });
    }
  });

  document.getElementById('finish').addEventListener('click', function () {
    infra.track({ type: 'FinishEpisode', stars: 2, score: 70 });
  });
  document.getElementById('abort').addEventListener('click', window.abortEpisode);
  infra.send({ type: 'EpisodeReady' });
})();
