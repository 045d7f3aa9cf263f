// The app's own glue for rule scripts, loaded first by JsRuntime: req(url, opt) fetches through
// the host's _http callback and returns { content, status, ok, url, body }.
var req = function (url, opt) {
  opt = opt || {};
  var o = {};
  if (opt.method) o.method = String(opt.method);
  if (opt.body !== undefined) o.body = typeof opt.body === 'string' ? opt.body : JSON.stringify(opt.body);
  if (opt.data !== undefined) o.data = typeof opt.data === 'string' ? opt.data : JSON.stringify(opt.data);
  if (opt.headers) o.headers = opt.headers;
  var r = _http(String(url), o);
  if (typeof r === 'string') return { content: r, status: r ? 200 : 0, ok: !!r, url: String(url), body: r };
  return r;
};
