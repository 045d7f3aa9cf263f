/*
 * Holds an in-memory channel list fetched from M3U playlists over HTTP. load fetches each
 * configured URL, or a built-in default, on the IO dispatcher. It parses each playlist through a
 * guard that turns parse exceptions into empty lists, then merges and de-duplicates the results.
 * Only when something was parsed does it replace channels, groups, source label and error
 * together. A failed load keeps the previous channels and only sets lastError.
 */
package com.norsaro.app.data.live

import com.norsaro.app.data.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LiveManager {
    private const val defaultUrl = "https://iptv-org.github.io/iptv/countries/cn.m3u"

    private var channels: List<LiveChannel> = emptyList()
    /**
     * Group names paired with their channels, built from the de-duplicated list.
     */
    private var groups: List<Pair<String, List<LiveChannel>>> = emptyList()
    var lastSource = ""
        private set
    private var loadedAt = 0L
    var lastError: String? = null
        private set

    fun all(): List<LiveChannel> = channels
    fun allGroups(): List<Pair<String, List<LiveChannel>>> = groups
    fun count(): Int = channels.size
    fun isEmpty(): Boolean = channels.isEmpty()

    /** 从给定直播 URL 列表拉取并合并 */
    suspend fun load(configLiveUrls: List<String> = emptyList()): Int = withContext(Dispatchers.IO) {
        // Blank entries are dropped, and the default is used only if nothing remains.
        val urls = configLiveUrls.filter { it.isNotBlank() }.ifEmpty { listOf(defaultUrl) }
        val all = mutableListOf<LiveChannel>()
        var src = ""
        for (u in urls) {
            // A null or blank body skips to the next URL.
            val body = Http.get(u) ?: continue
            if (body.isBlank()) continue
            val parsed = M3uGuard.parseSafe(body)
            if (parsed.isNotEmpty()) {
                all.addAll(parsed)
                // The label is the first URL that yielded channels plus " +1" per later one, so
                // three successful URLs give "u1 +1 +1".
                if (src.isBlank()) src = u else src += " +1"
            }
        }
        if (all.isEmpty()) {
            lastError = "直播源拉取失败"
            return@withContext 0
        }
        // 去重：同名+同地址
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeated key, so the first name|url pair is kept in
        // order, while the same name with a different URL stays.
        val uniq = all.filter { seen.add("${it.name}|${it.url}") }
        channels = uniq
        groups = M3uParser.group(uniq)
        loadedAt = System.currentTimeMillis()
        lastSource = src
        lastError = null
        uniq.size
    }

    fun search(kw: String): List<LiveChannel> {
        // A blank keyword returns the whole list; otherwise matching is case-insensitive on name
        // or tvgName.
        if (kw.isBlank()) return channels
        val k = kw.lowercase()
        return channels.filter {
            it.name.lowercase().contains(k) || it.tvgName.lowercase().contains(k)
        }
    }

    /**
     * lastSource and lastError are left unchanged.
     */
    fun clear() { channels = emptyList(); groups = emptyList(); loadedAt = 0 }

    private object M3uGuard {
        @Suppress("TooGenericExceptionCaught")
        fun parseSafe(raw: String): List<LiveChannel> = try {
            M3uParser.parse(raw)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
