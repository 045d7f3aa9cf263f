/*
 * Builds one QuickJS runtime and context, registers two Kotlin callbacks as JS globals (`_http`
 * and `__hostLog`), then evaluates a fixed sequence of JS assets into that shared global scope.
 * Each asset is followed by a small drain script that copies the module's exports onto globalThis,
 * so later scripts can reach earlier ones by plain global names. After `start` succeeds, `eval`
 * and `evalVoid` run further scripts in the same context, and `close` releases it. Every helper
 * checks `ctx` first, so before `start` or after `close` they all do nothing. The companion's
 * `stripModuleSyntax` rewrites ES module import/export text into global variable assignments.
 */
package com.norsaro.app.data.js

import android.content.res.AssetManager
import android.util.Log
import com.quickjs.JSContext
import com.quickjs.JSObject
import com.quickjs.JavaCallback
import com.quickjs.QuickJS
import com.norsaro.app.data.net.Http
import java.net.URLDecoder

/**
 * QuickJS 运行壳
 *
 * 注入：
 *   - _http(url, opt)  →  直出合并（内容字符串+状态/最终URL），业务层看起来像同步
 *   - __hostLog(msg)   →  Logcat
 *   - 预处理过的 cheerio / CryptoJS / pako / JSEncrypt / 模板 / drpy2.js
 */
class JsRuntime(private val assets: AssetManager) {
    private val TAG = "NorsaroJsRt"
    /**
     * `quickJS` and `ctx` are always set together in `start` and nulled together in `close`; a
     * non-null `ctx` is the only readiness signal the class uses.
     */
    private var quickJS: QuickJS? = null
    private var ctx: JSContext? = null
    /**
     * Milliseconds from just before runtime creation until drpy2 has been evaluated; it is only
     * updated on a successful start, so a failed start leaves the previous value (0 at first).
     */
    var initCostMs: Long = 0
        private set
    /**
     * Holds the latest failure text from either `start` or a single library load; nothing in this
     * class resets it, so it may still show an old error after a later success.
     */
    var lastError: String? = null
        private set

    val isReady: Boolean get() = ctx != null

    /**
     * 管线：http → crypto-js → gbk → similarity → cheerio → pako →
     * jsencrypt → node-rsa → 模板 → stubs → drpy2
     */
    fun start(): Boolean {
        // Calling `start` again while a context exists returns true at once without reloading any
        // script.
        if (ctx != null) return true
        val t0 = System.currentTimeMillis()
        return try {
            val q = QuickJS.createRuntime()
            val c = q.createContext()
            // The fields are assigned before any injection or load, because those helpers read
            // `ctx` and would otherwise return without doing anything.
            quickJS = q
            ctx = c

            // Host callbacks are registered before any script runs, so every asset evaluated below
            // can already find `_http` and `__hostLog` as globals.
            injectHttp()
            injectLog()

            // Order matters: each load evaluates one asset and then its drain, and later scripts
            // read globals left by earlier ones; for example, the stubs' `pdfh`/`pdfa` call
            // `cheerio.load`, so they must come after the cheerio asset.
            load("js/lib/http.js", strip = false, globalName = null)
            // A non-null third argument makes the drain also assign the module's default export,
            // or else its whole export object, to that global name; null only spreads the exports.
            load("js/lib/crypto-js.js", strip = false, globalName = "CryptoJS")
            load("js/lib/gbk.prepared.js", strip = false, globalName = null)
            load("js/lib/similarity.prepared.js", strip = false, globalName = null)
            load("js/lib/cheerio.prepared.js", strip = false, globalName = null)
            load("js/lib/pako.min.js", strip = false, globalName = "pako")
            // jsencrypt / node-rsa 兜底透传（允许 `globalThis.JSEncrypt` 被业务挂出来）
            load("js/lib/jsencrypt.js", strip = false, globalName = "JSEncrypt")
            load("js/lib/node-rsa.js", strip = false, globalName = "NodeRSA")
            load("js/lib/模板.prepared.js", strip = false, globalName = null)

            // stubs 必须先注入（可被 drpy2 内置覆盖，没覆盖就用）
            injectDrpyStubs()

            // drpy2.js — 把所有函数挂到 globalThis，规则 JS 才能调到
            load("js/lib/drpy2.prepared.js", strip = false, globalName = null)

            val cost = System.currentTimeMillis() - t0
            initCostMs = cost
            // The count includes only assets whose script and drain both ran without throwing;
            // missing or failing assets are skipped silently here.
            Log.i(TAG, "启动完成 ${cost}ms, 已加载 ${loadedLibs.size} 个库")
            true
        } catch (e: Throwable) {
            val m = "${e.javaClass.simpleName}: ${e.message}"
            lastError = m
            Log.e(TAG, "启动失败: $m")
            // Releasing the half-built runtime leaves `isReady` false, so a later `start` rebuilds
            // everything from scratch.
            close()
            false
        }
    }

    /**
     * Returns the script's result, or null both when there is no context and when evaluation
     * throws, so the return value alone can't tell those cases apart; "eval.js" only labels the
     * script for stack traces.
     */
    fun eval(script: String): String? {
        val c = ctx ?: return null
        return try {
            c.executeStringScript(script, "eval.js")
        } catch (e: Throwable) {
            Log.e(TAG, "eval 失败: ${e.message?.take(300)}")
            null
        }
    }

    /**
     * Same contract as `eval` but discards the result: it returns false when not started or on any
     * exception, and the logged error is cut to 300 characters.
     */
    fun evalVoid(script: String): Boolean {
        val c = ctx ?: return false
        return try {
            c.executeVoidScript(script, "eval.js")
            true
        } catch (e: Throwable) {
            Log.e(TAG, "evalVoid 失败: ${e.message?.take(300)}")
            false
        }
    }

    /**
     * Asset file names (the part after the last '/'), appended in load order; `close` doesn't
     * clear it, so a `start` after `close` appends the names again.
     */
    val loadedLibs = mutableListOf<String>()

    // ---- 注入 ----

    private fun injectHttp() {
        val c = ctx ?: return
        try {
            c.registerJavaMethod(JavaCallback { _, params ->
                if (params == null || params.length() == 0) return@JavaCallback ""
                val url = params.getString(0) ?: return@JavaCallback ""
                var method = "GET"
                var body: String? = null
                val reqHeaders = mutableMapOf<String, String>()
                // The optional second argument is an options object; any exception while reading
                // it is swallowed, and the request then uses whatever method, body and headers
                // were read before the failure.
                if (params.length() > 1) {
                    try {
                        val opt = params.getObject(1)
                        if (opt != null) {
                            if (opt.contains("method")) {
                                val m = opt.getString("method")
                                // A blank method or the literal string "undefined" keeps the GET
                                // default.
                                if (!m.isNullOrBlank() && m != "undefined") method = m
                            }
                            if (opt.contains("body")) body = opt.getString("body")
                            // `data` is only used when `body` is absent or read as null, so
                            // `{body: 'a', data: 'b'}` sends 'a'.
                            if (opt.contains("data") && body == null) body = opt.getString("data")
                            if (opt.contains("headers")) {
                                val h = opt.getObject("headers")
                                if (h != null) {
                                    // Each header is read in its own `runCatching`, so one
                                    // unreadable value drops only that header; blank values and
                                    // the string "undefined" are skipped.
                                    for (k in h.keys) runCatching {
                                        val v = h.getString(k)
                                        if (!v.isNullOrBlank() && v != "undefined") reqHeaders[k] = v
                                    }
                                }
                            }
                        }
                    } catch (_: Throwable) {}
                }
                // The request runs synchronously inside the callback, so the calling script waits
                // for it; on any failure the triple is ("", 0, original url).
                val (text, status, finalUrl) = doHttpFull(url, method, reqHeaders, body)
                // 构造 axios 风格响应对象：resp.content / resp.status / resp.ok / resp.url
                val ctxInner = runCatching { params.context }.getOrNull() ?: return@JavaCallback text
                try {
                    val o = JSObject(ctxInner)
                    o.set("content", text)
                    o.set("status", status)
                    // True only for 200–299: 204 gives true, while 404 or the failure status 0
                    // gives false.
                    o.set("ok", status in 200..299)
                    o.set("url", finalUrl)
                    // `body` repeats `content`, so scripts that read either field get the same
                    // text.
                    o.set("body", text)
                    return@JavaCallback o
                } catch (_: Throwable) { return@JavaCallback text }
            }, "_http")
        } catch (e: Throwable) {
            // A failed registration is only logged; `start` continues and scripts then have no
            // `_http` global.
            Log.e(TAG, "注入 _http 失败: ${e.message}")
        }
    }

    /** drpy stubs：必须真实实现 HTML 选择器，规则大量依赖 pdfh/pd/pdfa */
    private fun injectDrpyStubs() {
        val c = ctx ?: return
        runCatching {
            // Runs the stub source once at global scope. `pdfh`, `pd` and `pdfa` are assigned
            // unconditionally, so drpy2, which loads afterwards, replaces them if it defines its
            // own; most other names are guarded by `typeof` checks and only fill gaps. In a parse
            // string "sel&&prop", prop Text or Html (any case) gives `.text()` or `.html()`, and
            // any other prop gives `.attr(prop)`; "a&&href" yields the first match's href. `pdfa`
            // pushes each match's value, or the element itself when that value is empty. `local`
            // keeps values in memory only, keyed as rk + '|' + k.
            c.executeVoidScript(DRPY_STUBS, "stubs.js")
            Log.i(TAG, "drpy stubs 注入完成")
        }.onFailure { Log.w(TAG, "stubs 注入失败: ${it.message}") }
    }

    private fun injectLog() {
        val c = ctx ?: return
        runCatching {
            // Only the first argument is forwarded, cut to 400 characters under its own log tag;
            // the stubs' `log` and `print` join all their arguments with spaces first, so
            // `log('a', 1)` arrives as "a 1". Returning null gives JS no value back.
            c.registerJavaMethod(JavaCallback { _, params ->
                if (params != null && params.length() != 0) {
                    runCatching { params.getString(0) }.getOrNull()?.let {
                        Log.d("NorsaroDrpy", it.take(400))
                    }
                }
                null
            }, "__hostLog")
        }.onFailure { Log.w(TAG, "注入 __hostLog 失败: ${it.message}") }
    }

    /**
     * Text-only view of `doHttpFull`, dropping the status and the final URL.
     */
    private fun doHttp(url: String, method: String, headers: Map<String, String>, body: String?): String =
        doHttpFull(url, method, headers, body).first

    /** 实际拉取网络：返回 文本+状态码+最终URL（重定向后） */
    private fun doHttpFull(
        url: String, method: String, headers: Map<String, String>, body: String?
    ): Triple<String, Int, String> {
        return try {
            val safeUrl = decodeHost(url)
            val m = method.uppercase()
            // Only "POST", in any letter case, builds a request with a body (null becomes "");
            // every other method string goes through `buildGet` and the body is not sent.
            val builder = if (m == "POST") Http.buildPost(safeUrl, body ?: "", headers) else Http.buildGet(safeUrl, headers)
            Http.client.newCall(builder).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // The final URL comes from the response's request, which is the last request made
                // if the client followed redirects.
                Triple(text, resp.code, resp.request.url.toString())
            }
        } catch (e: Throwable) {
            // Any failure, such as DNS, timeout or a malformed URL, maps to empty text, status 0
            // and the original, undecoded URL.
            Triple("", 0, url)
        }
    }

    /** 中文域名 percent-encoding 的 URL 解码（host 部分） */
    private fun decodeHost(url: String): String {
        return try {
            // Only http and https URLs match; the host group runs up to the first '/', '?' or '#',
            // so it also includes any port or user info, and other URLs are returned unchanged.
            val m = Regex("^(https?://)([^/?#]+)(.*)$").find(url) ?: return url
            val scheme = m.groupValues[1]; val host = m.groupValues[2]; val rest = m.groupValues[3]
            // A host without '%' is returned as is, so the decoder never touches ordinary hosts.
            if (!host.contains("%")) return url
            val decoded = URLDecoder.decode(host, "UTF-8")
            scheme + decoded + rest
        } catch (_: Throwable) { url }
    }

    private fun load(path: String, strip: Boolean, globalName: String?) {
        val c = ctx ?: return
        val src0 = try {
            // Reads the whole asset as UTF-8; a missing asset is logged and skipped without
            // setting `lastError`, so `start` still reports success.
            assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "读不到 $path"); return
        }
        // With `strip` set, import/export syntax is rewritten to globals before evaluation.
        val src = if (strip) stripModuleSyntax(src0) else src0
        val name = path.substringAfterLast('/')
        try {
            c.executeVoidScript(src, name)
            // The drain runs right after each library and sets `__exports__` and `__default__`
            // back to undefined, so one library's exports can't be spread again under the next
            // library's global name.
            c.executeVoidScript(drainScript(globalName), "drain.js")
            loadedLibs += name
        } catch (e: Throwable) {
            val m = "$name: ${e.message?.take(200)}"
            lastError = m
            Log.e(TAG, "加载 $path 失败: $m")
        }
    }

    /**
     * 模块导出 drain：
     *   - `__exports__` 的所有顶级属性挂到 globalThis，`__exports__.default` 记为 `__default_module__`
     *   - `__default__`（export default）记为 `__default_module__`
     *   - 给了 globalName 时，再把导出对象挂到 `globalThis.<globalName>`
     */
    private fun drainScript(globalName: String?): String = """
            (function(){
              try{
                ${if (globalName != null) """
              try{
                var __v = undefined;
                if (typeof __exports__ !== 'undefined' && __exports__) {
                  __v = (typeof __exports__.default !== 'undefined') ? __exports__.default : __exports__;
                }
                if ((__v === undefined) && typeof __default__ !== 'undefined') __v = __default__;
                if (__v !== undefined) globalThis['$globalName'] = __v;
              }catch(e){}
            """ else ""}
                if (typeof __exports__ !== 'undefined' && __exports__) {
                  for (var k in __exports__) {
                    try { globalThis[k] = __exports__[k]; } catch(e) {}
                  }
                  if (__exports__.default) {
                    try { globalThis['__default_module__'] = __exports__.default; } catch(e) {}
                  }
                  __exports__ = undefined;
                }
                if (typeof __default__ !== 'undefined' && __default__) {
                  globalThis['__default_module__'] = __default__;
                  __default__ = undefined;
                }
              }catch(e){}
            })();
        """.trimIndent()

    /**
     * The context is closed before its runtime, each in its own `runCatching` so one failure
     * doesn't block the other; nulling both lets `start` build fresh ones.
     */
    fun close() {
        runCatching { ctx?.close() }
        runCatching { quickJS?.close() }
        ctx = null; quickJS = null
    }

    companion object {
        /**
         * Regex-based text rewriting, not a parser: `import {a, b as c} from 'x'` becomes `var a =
         * globalThis['a'];var c = globalThis['b'];`, so imports resolve to globals that earlier
         * drains created.
         */
        fun stripModuleSyntax(src: String): String {
            fun processImports(s: String): String {
                var x = s
                x = Regex("""import\s*\{([^}]*)\}\s*from\s*['"]([^'"]+)['"]\s*;?""").replace(x) { m ->
                    val names = m.groupValues[1].split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    val decls = names.joinToString(";") { n ->
                        val parts = n.split(Regex("\\s+as\\s+"))
                        if (parts.size == 2) "var ${parts[1].trim()} = globalThis['${parts[0].trim()}']"
                        else "var $n = globalThis['$n']"
                    }
                    "$decls;"
                }
                x = Regex("""import\s+([\w${'$'}\u4e00-\u9fa5]+)\s+from\s*['"]([^'"]+)['"]\s*;?""").replace(x) { m ->
                    val v = m.groupValues[1]; val from = m.groupValues[2]
                    // A default import looks its path up in IMPORT_MAP first, otherwise it uses
                    // the file name without extension: "./lib/abc.js" gives `globalThis['abc']`.
                    // If that global is undefined, it falls back to `__default_module__`, which
                    // the drain fills from the last default export.
                    val gn = IMPORT_MAP[from] ?: from.substringAfterLast('/').substringBeforeLast('.')
                    "var $v = (typeof globalThis['$gn'] !== 'undefined' ? globalThis['$gn'] : " +
                            "(typeof __default_module__ !== 'undefined' ? __default_module__ : undefined));"
                }
                // Side-effect-only imports such as `import 'x.js'` are deleted, since the assets
                // are already loaded into the shared global scope.
                x = Regex("""import\s*['"][^'"]+['"]\s*;?""").replace(x, "")
                return x
            }
            fun processExports(s: String): String {
                // `export default X` becomes `globalThis.__default__ = X`, which the drain later
                // moves to `__default_module__`.
                var x = Regex("""export\s+default\s*""").replace(s, "globalThis.__default__ = ")
                x = Regex("""export\s+(function|const|let|var|class)\s""").replace(x, "${'$'}1 ")
                x = replaceNamedExports(x)
                // `export *` re-exports are removed up to the end of their line.
                x = Regex("""export\s*\*[^\n]*""").replace(x, "")
                return x
            }
            // Sources shorter than 8000 characters, where the first and last 4000 overlap, get
            // both passes over the whole text, exports first.
            if (src.length < 8000) return processImports(processExports(src))
            // 长源码只在开头 4000 字符里处理 import、结尾 4000 字符里处理 export
            val head = src.substring(0, minOf(4000, src.length))
            var mh = head
            val bodyLen = maxOf(0, src.length - 4000)
            val middle = if (bodyLen > mh.length) src.substring(mh.length, bodyLen) else ""
            var tail = src.substring(maxOf(mh.length, bodyLen))
            mh = processImports(mh)
            tail = processExports(tail)
            return mh + middle + tail
        }

        /** 把 `export { a, b as c, d }` 替换成 `globalThis.__exports__={...}` */
        private fun replaceNamedExports(src: String): String {
            var s = src
            var safetyIter = 0
            // At most 20 blocks are rewritten; when there are several, each later assignment
            // replaces `__exports__` instead of merging into it.
            while (safetyIter++ < 20) {
                val m = Regex("""export\s*\{""").find(s) ?: return s
                val start = m.range.first
                val bodyStart = m.range.last + 1
                val bodyEnd = s.indexOf('}', bodyStart)
                if (bodyEnd < 0) return s
                val bodyContent = s.substring(bodyStart, bodyEnd)
                val items = bodyContent.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                val pairs = items.mapNotNull { item ->
                    val parts = item.split(Regex("\\s+as\\s+"))
                    if (parts.size == 2) {
                        "'${parts[1].trim()}': ${parts[0].trim()}"
                    } else if (Regex("[A-Za-z_\$\u4e00-\u9fa5][\\w\$\u4e00-\u9fa5]*").matches(item)) {
                        "'$item': $item"
                    } else null
                }
                // A semicolon directly after the closing brace is consumed too, so the replacement
                // doesn't leave a stray ';'.
                val tail = if (bodyEnd + 1 < s.length && s[bodyEnd + 1] == ';') bodyEnd + 2 else bodyEnd + 1
                val assignment = if (pairs.isEmpty()) "" else "globalThis.__exports__={" + pairs.joinToString(",") + "};"
                s = s.substring(0, start) + assignment + s.substring(tail)
            }
            return s
        }

        /** 模块名 → 全局变量名（本地 assets） */
        private val IMPORT_MAP = mapOf(
            "assets://js/lib/cheerio.min.js" to "cheerio",
            "assets://js/lib/crypto-js.js" to "CryptoJS",
            "assets://js/lib/gbk.js" to "gbkTool",
            "./jsencrypt.js" to "JSEncrypt",
            "./node-rsa.js" to "NodeRSA",
            "./pako.min.js" to "pako",
            "./模板.js" to "模板"
        )

        /**
         * drpy2 对象的兜底实现。
         *
         * **选择器约定**：
         *   `parse` = `"CSS选择器&&属性"`
         *     - 属性为 Text / Html / 其他 → `.text()` / `.html()` / `.attr(prop)`
         *     - 没有 `&&` → `.text()`
         */
        private const val DRPY_STUBS = """// ===== HTML 选择器工具（drpy 规则大量使用，必须真实实现）=====
// 语法： "选择器&&属性"，属性为 Text / Html / 其他则取 attr
var __pj_split = function(parse){
    var arr = String(parse || '').split('&&');
    return {
        sel: (arr[0] || '').trim(),
        prop: arr.length > 1 ? (arr[1] || '').trim().replace(/^\./, '') : 'Text'
    };
};
var __pj_val = function(el, prop){
    try {
        if (!el || !el.length) return '';
        if (!prop || /^Text${'$'}/i.test(prop)) return el.text() || '';
        if (/^Html${'$'}/i.test(prop)) return el.html() || '';
        var v = el.attr(prop);
        return (v === undefined || v === null) ? '' : v;
    } catch(e) { return ''; }
};
var pdfh = function(html, parse){
    try {
        if (!html || !parse) return '';
        var p = __pj_split(parse);
        if (!p.sel) return '';
        var _c = cheerio.load(typeof html === 'string' ? html : '');
        return __pj_val(_c(p.sel), p.prop);
    } catch(e) { return ''; }
};
var pd = function(html, parse, dv){
    try { var v = pdfh(html, parse); return v || dv || ''; }
    catch(e) { return dv || ''; }
};
var pdfa = function(html, parse){
    try {
        if (!html || !parse) return [];
        var p = __pj_split(parse);
        if (!p.sel) return [];
        var _c = cheerio.load(typeof html === 'string' ? html : '');
        var out = [];
        _c(p.sel).each(function(i, e){
            var t = __pj_val(_c(e), p.prop);
            out.push(t || _c(e));
        });
        return out;
    } catch(e) { return []; }
};
if (typeof pdfl === 'undefined') var pdfl = function(){ return []; };
if (typeof log === 'undefined') var log = function(){try{__hostLog(Array.prototype.slice.call(arguments).join(' '))}catch(e){}};
if (typeof toast === 'undefined') var toast = function(){};
if (typeof joinUrl === 'undefined') var joinUrl = function(base, path){
    base = base || ''; path = path || '';
    if (!path) return base;
    if (/^https?:\/\//i.test(path)) return path;
    if (!base) return path;
    if (path.charAt(0) === '/') {
        var m = base.match(/^(https?:\/\/[^\/]+)/i);
        return (m ? m[1] : base) + path;
    }
    return base.replace(/\/+${'$'}/,'') + '/' + path.replace(/^\/+/,'');
};
// drpy 用到 String.prototype.rstrip（Python 风格）
if (typeof String.prototype.rstrip !== 'function') {
    String.prototype.rstrip = function(chars){
        chars = chars || ' \t\n\r';
        var s = String(this);
        while (s.length && chars.indexOf(s.charAt(s.length-1)) >= 0) s = s.slice(0,-1);
        return s;
    };
}
if (typeof String.prototype.lstrip !== 'function') {
    String.prototype.lstrip = function(chars){
        chars = chars || ' \t\n\r';
        var s = String(this);
        while (s.length && chars.indexOf(s.charAt(0)) >= 0) s = s.slice(1);
        return s;
    };
}
if (typeof getProxyUrl === 'undefined') var getProxyUrl = function(){ return ''; };
if (typeof setResult === 'undefined') var setResult = function(){};
if (typeof RKEY === 'undefined') var RKEY = '';
if (typeof VERSION === 'undefined') var VERSION = 'drpy2-norsaro';
if (typeof rule === 'undefined') var rule = {};
if (typeof MY_URL === 'undefined') var MY_URL = '';
if (typeof MY_CATE === 'undefined') var MY_CATE = '';
if (typeof input === 'undefined') var input = '';
if (typeof HOST === 'undefined') var HOST = '';
if (typeof NODERSA === 'undefined') var NODERSA = {};
// TVBox 的本地键值存储 API（drpy 用来缓存 cookie / 状态）
if (typeof local === 'undefined') var local = (function(){
    var store = {};
    return {
        set: function(rk, k, v){ try { store[rk + '|' + k] = v; } catch(e){} },
        get: function(rk, k){ try { return store[rk + '|' + k]; } catch(e){ return ''; } },
        delete: function(rk, k){ try { delete store[rk + '|' + k]; } catch(e){} },
        clear: function(){ store = {}; }
    };
})();
if (typeof CATE_EXCLUDE === 'undefined') var CATE_EXCLUDE = '';
if (typeof TAB_EXCLUDE === 'undefined') var TAB_EXCLUDE = '';
if (typeof MOBILE_UA === 'undefined') var MOBILE_UA = 'Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36';
if (typeof PC_UA === 'undefined') var PC_UA = 'Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36';
if (typeof UC_UA === 'undefined') var UC_UA = MOBILE_UA;
if (typeof MOBILE_UA2 === 'undefined') var MOBILE_UA2 = MOBILE_UA;
if (typeof LOCAL_PROXY === 'undefined') var LOCAL_PROXY = '';
// drpy 语法糖：与引擎内部实现保持一致
//   `() => { 语句体 }`  →  `js: 语句体`
// 引擎只做 eval(p.replace("js:",""))，所以必须输出**可执行的语句**而非函数定义
if (typeof ${'$'}js === 'undefined') var ${'$'}js = {
    toString: function(f){
        try {
            var s = f.toString();
            s = s.replace(/^\s*(function\s*\([^)]*\)|\([^)]*\)\s*=>|[A-Za-z_${'$'}][\w${'$'}]*\s*=>)\s*\{/, 'js:');
            s = s.replace(/\}\s*${'$'}/, '');
            return s;
        } catch(e) { return ''; }
    }
};
if (typeof ${'$'}print === 'undefined') var ${'$'}print = function(){};
if (typeof ${'$'}log === 'undefined') var ${'$'}log = function(){};
if (typeof print === 'undefined') var print = function(){try{__hostLog(Array.prototype.slice.call(arguments).join(' '))}catch(e){}};
if (typeof console === 'undefined') var console = {
    log:log, error:log, warn:log,
    info:log, debug:log, trace:log
};
if (typeof getQuery === 'undefined') var getQuery = function(u){
    try {
        var q = {}, i = (u||'').indexOf('?');
        if (i < 0) return q;
        (u.substring(i+1)).split('&').forEach(function(kv){
            var p = kv.split('=');
            if (p[0]) q[decodeURIComponent(p[0])] = decodeURIComponent(p[1]||'');
        });
        return q;
    } catch(e) { return {}; }
};
if (typeof urljoin === 'undefined') var urljoin = function(base, path){
    try {
        if (!path) return base || '';
        if (/^https?:/i.test(path)) return path;
        if (!base) return path;
        if (path.charAt(0) === '/') {
            var m = base.match(/^(https?:\/\/[^\/]+)/i);
            return (m ? m[1] : base) + path;
        }
        return base.replace(/\/+${'$'}/,'') + '/' + path.replace(/^\/+/,'');
    } catch(e) { return path || ''; }
};"""
    }
}
