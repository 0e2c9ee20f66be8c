// The page's half of the bridge to the ATAK plug-in (window.Native).
(function () {
  var pending = {};
  var nextId = 1;
  var listeners = [];

  // WebAppHost calls this on every change in the transport or the sync.
  window.__fjOnNativeEvent = function () {
    listeners.forEach(function (listener) { listener(); });
  };

  // SyncManager answers a reqId through this, with the answer as JSON text.
  window.__fjOnNativeResult = function (reqId, answerJson) {
    var callback = pending[reqId];
    delete pending[reqId];
    if (callback) callback(JSON.parse(answerJson));
  };

  window.fjOverlay = {
    onChange: function (listener) { listeners.push(listener); },
    // Calls Native[method](...args, reqId); the callback gets {ok, result} or {ok, error}.
    request: function (method, args, callback) {
      var reqId = 'req-' + nextId++;
      pending[reqId] = callback;
      window.Native[method].apply(window.Native, args.concat([reqId]));
    }
  };
})();
