(function () {
  var infra = window.WisdomInfra;
  var categoryByOutfit = {"ShirtWhite": "Shirt", "TrousersGrey": "Trousers", "ShirtRed": "Shirt", "ShirtBlue": "Shirt", "ShirtGreen": "Shirt", "TrousersBlue": "Trousers", "TrousersBrown": "Trousers", "HatYellow": "Hat", "HatStraw": "Hat"};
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

  function show(avatar) {
    var selected = (avatar && avatar.outfitByAttachment) || {};
    var unlocked = ((avatar && avatar.unlocked) || []).concat(["ShirtWhite", "TrousersGrey"]);
    status.textContent = 'Look: ' + (selected.Look || '-');
    unlocked.forEach(function (outfit) {
      var category = categoryByOutfit[outfit];
      if (!category) return;
      var button = document.createElement('button');
      button.textContent = outfit + (selected[category] === outfit ? ' *' : '');
      button.addEventListener('click', function () {
        infra.send({ type: 'OutfitSelected', category: category, attachment: category, outfit: outfit });
      });
      content.appendChild(button);
    });
  }

  infra.onMessage(function (message) {
    if (message.type === 'StartSuspendedEpisode' && !started) {
      started = true;
      show(message.episodePayload && message.episodePayload.Avatar);
      infra.track({ type: 'StartEpisode' });
    }
  });

  document.getElementById('finish').addEventListener('click', close);
  document.getElementById('abort').addEventListener('click', close);
  infra.send({ type: 'EpisodeReady' });
})();
