/*
 * Fetches video listings from an AppleCMS-style API and maps them to Vod records. Every call
 * builds its query in apiUrl, optionally behind the proxy prefix, then request fetches it and
 * parses a JSON object, with failures becoming null and then empty lists. category and categories
 * share classCache, so a category call made first spares categories a network request. detail
 * fills missing play lines through search.
 */
package com.norsaro.app.data.source

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norsaro.app.data.model.PlayLine
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.net.Http
import com.norsaro.app.data.parser.AcmsParser
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AppleCMS V10 类型源
 * 接口：{baseUrl}/api.php/provide/vod/?ac=list&pg=1           (分类)
 *      /api.php/provide/vod/?ac=detail&t=xxx&pg=1            (分类列表,带线路)
 *      /api.php/provide/vod/?ac=detail&wd=xxx                (搜索)
 */
class AcmsSourceProvider(
    override val siteKey: String,
    override val siteName: String,
    private val baseUrl: String,
    private val zone: Zone = Zone.VIDEO,
    /** 可选代理前缀;为空则直连。 */
    private val proxyBase: String = ""
) : SourceProvider {

    override val kind: SourceKind = SourceKind.CMS

    /**
     * Null until a response with a non-empty class array arrives; an empty cached list does not
     * stop categories from fetching again.
     */
    internal var classCache: List<CateItem>? = null

    private fun apiUrl(params: Map<String, String>): String {
        // Accepts baseUrl with or without the API path: "h/api.php/provide/vod/" and "h" both
        // become "h/api.php/provide/vod/?" followed by the URL-encoded params joined with &.
        val raw = baseUrl.trimEnd('/')
            .removeSuffix("/api.php/provide/vod")
            .removeSuffix("/") + "/api.php/provide/vod/?" + params.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        // The whole API URL is encoded again so the proxy receives it as one value.
        return if (proxyBase.isNotBlank()) proxyBase + URLEncoder.encode(raw, "UTF-8") else raw
    }

    /** 拉 list/detail,解析失败返回 null。 */
    internal fun request(params: Map<String, String>): JsonObject? {
        val r = Http.get(apiUrl(params)) ?: return null
        // Parse errors and bodies that are not JSON objects both become null.
        return try {
            JsonParser.parseString(r).asJsonObject
        } catch (_: Exception) { null }
    }

    private fun wrapUrl(u: String): String {
        if (proxyBase.isBlank()) return u
        if (!u.startsWith("http", ignoreCase = true)) return u
        return proxyBase + URLEncoder.encode(u, "UTF-8")
    }

    override suspend fun category(typeId: String, page: Int): List<Vod> = withContext(Dispatchers.IO) {
        // A blank typeId sends no category filter; outside the VIP zone it also sends exclude with
        // VIP_TYPE_ID.
        val params = mutableMapOf("ac" to "detail", "pg" to page.toString())
        if (typeId.isNotBlank()) params["t"] = typeId
        else if (zone != Zone.VIP) params["exclude"] = VIP_TYPE_ID
        val j = request(params) ?: return@withContext emptyList()
        // Entries with a blank id or name are dropped, and a blank type_pid defaults to "0".
        j.getAsJsonArray("class")?.takeIf { it.size() > 0 }?.let { arr ->
            classCache = arr.mapNotNull { el -> val o = el.asJsonObject; val id = str(o, "type_id"); val nm = str(o, "type_name"); if (id.isBlank() || nm.isBlank()) null else CateItem(id, nm, str(o, "type_pid").ifBlank { "0" }) }
        }
        val arr = j.getAsJsonArray("list") ?: return@withContext emptyList()
        arr.mapNotNull { toVod(it.asJsonObject) }
    }

    override suspend fun search(keyword: String, page: Int): List<Vod> = withContext(Dispatchers.IO) {
        val j = request(mapOf("ac" to "detail", "wd" to keyword, "pg" to page.toString()))
            ?: return@withContext emptyList()
        val arr = j.getAsJsonArray("list") ?: return@withContext emptyList()
        arr.mapNotNull { toVod(it.asJsonObject) }
    }

    override suspend fun detail(vod: Vod): Vod = withContext(Dispatchers.IO) {
        // 命中缓存:首页/分类已带线路,直接返回(跳过一次网络)
        if (vod.lines.isNotEmpty()) return@withContext vod
        // Takes the name-search result with the same id, else runs the same search again and takes
        // its first hit, else returns vod unchanged.
        search(vod.name).firstOrNull { it.id == vod.id } ?: search(vod.name).firstOrNull() ?: vod
    }

    override suspend fun categories(): List<CateItem> {
        // This cache check runs on the caller's dispatcher, before switching to IO.
        classCache?.takeIf { it.isNotEmpty() }?.let { return it }
        return withContext(Dispatchers.IO) {
            val j = request(mapOf("ac" to "list", "pg" to "1")) ?: return@withContext emptyList()
            val list = j.getAsJsonArray("class")?.mapNotNull { el -> val o = el.asJsonObject; val id = str(o, "type_id"); val nm = str(o, "type_name"); if (id.isBlank() || nm.isBlank()) null else CateItem(id, nm, str(o, "type_pid").ifBlank { "0" }) } ?: emptyList()
            classCache = list
            list
        }
    }

    /**
     * Returns null for a blank vod_name; play lines come from AcmsParser on the play_from and
     * play_url strings.
     */
    private fun toVod(o: JsonObject): Vod? {
        val name = str(o, "vod_name"); if (name.isBlank()) return null
        val from = str(o, "vod_play_from"); val body = str(o, "vod_play_url")
        val lines: List<PlayLine> = AcmsParser.parseLines(from, body)
        // 分类名优先 type_name,为空时用 typeName
        val cls = str(o, "type_name").ifBlank { str(o, "typeName") }
        return Vod(zone, siteKey, siteName, str(o, "vod_id"), name, str(o, "vod_pic"),
            str(o, "vod_year"), str(o, "vod_area"), str(o, "vod_remarks"), cls, cleanHtml(str(o, "vod_content")), lines, SourceKind.CMS)
    }

    private fun cleanHtml(s: String): String {
        // Strips anything shaped like a tag and decodes only &nbsp; and &amp;, so "<p>A&amp;B</p>"
        // becomes "A&B".
        return s.replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ").replace("&amp;", "&").trim()
    }

    internal fun str(o: JsonObject, key: String): String {
        // Missing keys, JSON null, objects and arrays all yield "", so callers need only blank
        // checks.
        val e = o.get(key) ?: return ""; if (e.isJsonNull) return ""
        return try { if (e.isJsonPrimitive) e.asString else "" } catch (_: Exception) { "" }
    }

    companion object {
        private const val VIP_TYPE_ID = "35"
    }
}
