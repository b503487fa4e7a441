(function () {
  if (window.__rootErrorHandler) return;
  window.__rootErrorHandler = true;
  window.addEventListener('error', function (event) {
    console.error('Uncaught error: ' + event.message + ' at ' + event.filename + ':' + event.lineno);
  });
  window.addEventListener('unhandledrejection', function (event) {
    console.error('Unhandled rejection: ' + event.reason);
  });
})();
