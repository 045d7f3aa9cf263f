// Stand-in for the drpy2 framework script (an outside project), packed into the app's assets by
// the build as js/lib/drpy2.prepared.js. It defines the global drpy2 with init, home, category,
// detail and search, each returning the JSON string DrpySourceProvider parses, computed by running
// the rule's own `js:` parts. A rule is `var rule = {...}` with host, url / detailUrl / searchUrl
// (fyclass, fypage, fyid, ** are filled in), class_name / class_url ('&'-joined) and the parts
// 一级 (sets VODS), 二级 (sets VOD) and 搜索 (sets VODS); each part reads `input`, the filled URL.
var drpy2 = (function () {
  function fill(tpl, map) {
    var u = String(tpl || '');
    for (var k in map) u = u.split(k).join(String(map[k]));
    return /^https?:\/\//i.test(u) ? u : urljoin(rule.host || HOST, u);
  }
  function run(part, input, extra) {
    var code = String(rule[part] || '').replace(/^js:/, '');
    var fn = new Function('input', 'MY_CATE', 'MY_PAGE', 'HOST',
      'var VODS = []; var VOD = {};\n' + code + '\n;return {VODS: VODS, VOD: VOD};');
    return fn(input, extra.cate || '', extra.page || 1, rule.host || HOST);
  }
  return {
    init: function (ruleText) {
      rule = new Function(String(ruleText) + '\n;return rule;')();
      HOST = rule.host || '';
    },
    home: function (filter) {
      var names = String(rule.class_name || '').split('&'), ids = String(rule.class_url || '').split('&');
      var cls = [];
      for (var i = 0; i < names.length; i++) if (names[i]) cls.push({ type_id: ids[i] || names[i], type_name: names[i] });
      return JSON.stringify({ 'class': cls, filters: {} });
    },
    category: function (tid, pg, filter, extend) {
      var input = fill(rule.url, { fyclass: tid, fypage: pg });
      return JSON.stringify({ page: pg, list: run('一级', input, { cate: tid, page: pg }).VODS });
    },
    detail: function (id) {
      var input = /^https?:\/\//i.test(id) ? id : fill(rule.detailUrl || id, { fyid: id });
      return JSON.stringify({ list: [run('二级', input, {}).VOD] });
    },
    search: function (wd, quick, pg) {
      var input = fill(rule.searchUrl, { '**': encodeURIComponent(wd), fypage: pg || 1 });
      return JSON.stringify({ list: run('搜索', input, { page: pg || 1 }).VODS });
    }
  };
})();
