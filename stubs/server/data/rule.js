// A drpy rule written for the drpy2 stand-in (stubs/assets/js/lib/drpy2.prepared.js): it reads this
// server's own AppleCMS catalogue, so its answers come from the data files.
var rule = {
  title: '本地drpy',
  host: '{{HOST}}',
  url: '/site/a/api.php/provide/vod/?ac=detail&t=fyclass&pg=fypage',
  detailUrl: '/site/a/api.php/provide/vod/?ac=detail&ids=fyid',
  searchUrl: '/site/a/api.php/provide/vod/?ac=detail&wd=**&pg=fypage',
  class_name: '电影&剧集&动漫',
  class_url: '1&2&4',
  一级: 'js: VODS = JSON.parse(req(input).content).list.map(function (v) { return { vod_id: String(v.vod_id), vod_name: v.vod_name, vod_pic: v.vod_pic, vod_remarks: v.vod_remarks, vod_year: v.vod_year, vod_area: v.vod_area, type_name: v.type_name }; });',
  二级: 'js: var v = JSON.parse(req(input).content).list[0]; VOD = { vod_id: String(v.vod_id), vod_name: v.vod_name, vod_pic: v.vod_pic, vod_remarks: v.vod_remarks, vod_content: v.vod_content, vod_play_from: v.vod_play_from, vod_play_url: v.vod_play_url };',
  搜索: 'js: VODS = JSON.parse(req(input).content).list.map(function (v) { return { vod_id: String(v.vod_id), vod_name: v.vod_name, vod_pic: v.vod_pic, vod_remarks: v.vod_remarks, type_name: v.type_name }; });'
};
