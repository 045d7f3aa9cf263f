/*
 * Asks the backend at AppConfig.serverRoot how many milliseconds of advertising can be skipped in
 * a playlist URL. Each result is cached per URL, including the 0 produced by a network or parse
 * failure, until clear is called. A blank URL returns 0 without being cached, and so does a blank
 * server root.
 */
package com.norsaro.app.data.resolver

import com.norsaro.app.core.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 广告位时长探测：
 * 客户端打 /api/v1/adprobe?url=<真实m3u8>，
 * 后端算可跳时长给结果。
 *   - 网络失败 → 返 0
 *   - 端点缺失(未部署后端) → 返 0，不崩
 *   - 同一 URL 缓存，避免重复探测
 */
object AdProbe {
    /**
     * Uses a concurrent map because probes for different URLs can run at the same time on IO
     * threads.
     */
    private val cache = ConcurrentHashMap<String, Long>()

    /** 探出可跳毫秒数；0=不跳。 */
    suspend fun probe(playUrl: String): Long = withContext(Dispatchers.IO) {
        if (playUrl.isBlank()) return@withContext 0L
        cache[playUrl]?.let { return@withContext it }
        val origin = runCatching { AppConfig.serverRoot }.getOrDefault("")
        if (origin.isBlank()) return@withContext 0L
        val url = "$origin/api/v1/adprobe?url=" + URLEncoder.encode(playUrl, "UTF-8")
        val ms = runCatching {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 12000; requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            // The finally block disconnects even when reading throws; the exception then reaches
            // runCatching and becomes 0.
            val body = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
            JSONObject(body).optJSONObject("data")?.optLong("adMs", 0L) ?: 0L
        }.getOrDefault(0L)
        // 钳制 3s~90s 合理广告时长；越界按 0
        val safe = if (ms in 3000..90000) ms else 0L
        cache[playUrl] = safe
        safe
    }

    /** 清空探测缓存。 */
    fun clear() { cache.clear() }
}
