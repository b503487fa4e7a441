(function () {
  var handlers = [];
  var counter = 0;

  function send(message) {
    message.messageId = message.messageId || ('m' + Date.now() + '-' + (++counter));
    if (window.__episodeMessageForwarder) {
      window.postMessage(message, '*');
    } else {
      (window.__episodeMessageQueue = window.__episodeMessageQueue || []).push(message);
    }
  }

  function track(data) {
    send({ type: 'Tracking', data: data });
  }

  function parameters() {
    var result = {};
    new URLSearchParams(window.location.search).forEach(function (value, key) {
      result[key] = value;
    });
    return result;
  }

  window.addEventListener('message', function (event) {
    if (typeof event.data !== 'string') return;
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    handlers.forEach(function (handler) { handler(message); });
  });

  window.WisdomInfra = {
    send: send,
    track: track,
    parameters: parameters,
    onMessage: function (handler) { handlers.push(handler); }
  };
})();
