/*
 * Loads a remote DRPY rule into an embedded JS runtime and maps its JSON answers onto the app's
 * Vod and CateItem models. Each public suspend call switches to one single-threaded dispatcher,
 * runs ensureReady to download and init the rule once, then evaluates a drpy2 function and parses
 * the returned string with Gson. Failures never propagate: list calls return empty lists, and
 * detail returns the given Vod unchanged. release drops the shared runtime and ready flag, so the
 * next call reloads the rule.
 */
package com.norsaro.app.data.source

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norsaro.app.App
import com.norsaro.app.data.js.JsRuntime
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.parser.AcmsParser
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * DRPY 源 Provider：在 [JsRuntime] 里运行规则的 JS 源码。
 *
 * 规则通过 [ruleUrl] 远程拉取（JS 内 `req()`），先把规则文本存进全局变量，
 * 再交给 `drpy2.init` 加载。
 */
class DrpySourceProvider(
    override val siteKey: String,
    override val siteName: String,
    private val ruleUrl: String,
    private val zone: Zone = Zone.VIDEO,
) : SourceProvider {

    override val kind: SourceKind = SourceKind.PLATFORM

    private val TAG = "NorsaroDrpySrc"

    /** 所有规则操作串行在同一条守护线程上。 */
    private val jsDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "drpy-$siteKey").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * Set only after a successful load; initError keeps the last failure reason and is never
     * cleared here.
     */
    private var rt: JsRuntime? = null
    private var ready = false
    private var initError: String? = null

    /** 懒加载：首次调用才加载规则。失败不抛，返回 false。 */
    @Synchronized
    private fun ensureReady(): Boolean {
        if (ready) return true
        // A blank URL fails before any engine starts, and since ready stays false every later call
        // repeats this check.
        if (ruleUrl.isBlank()) { initError = "规则地址为空"; return false }
        return try {
            val r = JsRuntime(App.instance.assets)
            if (!r.start()) { initError = "引擎启动失败"; return false }

            // 拉取规则文本存全局
            r.evalVoid("globalThis.__RULE_TEXT__ = (function(){try{var res=req('${esc(ruleUrl)}');return (res&&res.content)?res.content:''}catch(e){return ''}})()")
            // A null or non-numeric result counts as 0, so an unreachable URL, a thrown req or an
            // empty body all end as a download failure.
            val len = r.eval("String(globalThis.__RULE_TEXT__||'').length")?.toIntOrNull() ?: 0
            if (len <= 0) { initError = "规则下载失败"; r.close(); return false }

            // 用规则文本初始化 drpy2
            r.evalVoid("drpy2.init(globalThis.__RULE_TEXT__)")
            val title = r.eval("String(typeof rule!=='undefined'&&rule.title?rule.title:'')")
            Log.i(TAG, "[$siteName] 规则加载成功: $title (${len}B)")
            // rt and ready are assigned only here, so a failed attempt leaves the provider unready
            // and the next call starts over.
            rt = r; ready = true; true
        } catch (t: Throwable) {
            initError = t.message
            Log.e(TAG, "[$siteName] 初始化失败: ${t.message}")
            false
        }
    }

    override suspend fun category(typeId: String, page: Int): List<Vod> = withContext(jsDispatcher) {
        if (!ensureReady()) return@withContext emptyList()
        // 未指定分类时用首个分类兜底
        val tid = typeId.ifBlank { categories().firstOrNull()?.id ?: "" }
        if (tid.isBlank()) return@withContext emptyList()
        // Arguments are spliced into JS source, so strings pass through esc to stay inside their
        // single-quoted literals.
        val json = rt?.eval("drpy2.category('${esc(tid)}', $page, true, {})")
        parseVodList(json)
    }

    override suspend fun search(keyword: String, page: Int): List<Vod> = withContext(jsDispatcher) {
        if (!ensureReady()) return@withContext emptyList()
        val json = rt?.eval("drpy2.search('${esc(keyword)}', false, $page)")
        parseVodList(json)
    }

    override suspend fun detail(vod: Vod): Vod = withContext(jsDispatcher) {
        if (!ensureReady()) return@withContext vod
        // A Vod whose lines are already filled is returned as is, so repeated detail calls do not
        // re-run the rule.
        if (vod.lines.isNotEmpty()) return@withContext vod
        val json = rt?.eval("drpy2.detail('${esc(vod.id)}')") ?: return@withContext vod
        try {
            val item = JsonParser.parseString(json).asJsonObject
                .getAsJsonArray("list")?.firstOrNull()?.asJsonObject
                ?: return@withContext vod
            val lines = AcmsParser.parseLines(
                item.str("vod_play_from"), item.str("vod_play_url"))
            // Blank fields from the rule keep the list-level values, while lines are always
            // replaced by the parsed ones.
            vod.copy(
                pic = item.str("vod_pic").ifBlank { vod.pic },
                remarks = item.str("vod_remarks").ifBlank { vod.remarks },
                content = item.str("vod_content").ifBlank { vod.content },
                lines = lines,
            )
        } catch (e: Exception) {
            Log.e(TAG, "[$siteName] detail 解析失败: ${e.message}")
            vod
        }
    }

    override suspend fun categories(): List<CateItem> = withContext(jsDispatcher) {
        if (!ensureReady()) return@withContext emptyList()
        val json = rt?.eval("drpy2.home(true)") ?: return@withContext emptyList()
        try {
            val root = JsonParser.parseString(json).asJsonObject
            root.getAsJsonArray("class")?.mapNotNull { el ->
                val o = el.asJsonObject
                val id = o.str("type_id"); val n = o.str("type_name")
                // Entries without an id or name are skipped; a blank parent id becomes "0".
                if (id.isBlank() || n.isBlank()) null
                else CateItem(id, n, o.str("type_pid").ifBlank { "0" })
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * With ready reset, the next provider call builds a fresh runtime and downloads the rule
     * again.
     */
    fun release() { runCatching { rt?.close() }; rt = null; ready = false }

    /** 暴露初始化失败原因 */
    fun errorText(): String? = initError

    // —— 解析辅助 ——

    private fun parseVodList(json: String?): List<Vod> {
        // Anything under five characters, such as "{}", cannot hold a list and is treated as empty
        // without parsing.
        if (json.isNullOrBlank() || json.length < 5) return emptyList()
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            root.getAsJsonArray("list")?.mapNotNull { el ->
                val o = el.asJsonObject
                // Rows without a name are dropped; lines stay empty until detail fills them.
                val name = o.str("vod_name"); if (name.isBlank()) return@mapNotNull null
                Vod(
                    zone = zone, siteKey = siteKey, siteName = siteName,
                    id = o.str("vod_id"), name = name,
                    pic = o.str("vod_pic"), year = o.str("vod_year"),
                    area = o.str("vod_area"), remarks = o.str("vod_remarks"),
                    typeName = o.str("type_name"), content = o.str("vod_content"),
                    lines = emptyList(),
                    sourceKind = SourceKind.PLATFORM,
                )
            } ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "[$siteName] 列表解析失败: ${e.message}"); emptyList()
        }
    }

    /**
     * Backslashes are doubled first so the ones added before quotes are not doubled again; for
     * example it's becomes it\'s.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("'", "\\'")

    private fun JsonObject.str(key: String): String {
        // A missing key, JSON null, an object or array, or an unreadable primitive all yield an
        // empty string, so callers only need to test for blank.
        val el = get(key) ?: return ""
        return if (el.isJsonNull) "" else try { if (el.isJsonPrimitive) el.asJsonPrimitive.asString ?: "" else "" } catch (e: Exception) { "" }
    }
}
