/*
 * Turns a raw playback address into a playable direct link with a MIME type and referer, or a
 * failure message. A normalized copy of the input is checked against the memory cache, then
 * handled inline, by its own extension, by scraping its page, or by the parse services, in that
 * order. Every success is cached under the normalized input, so a repeated call skips the network.
 * All work runs on the IO dispatcher.
 */
package com.norsaro.app.data.resolver

import com.norsaro.app.data.cache.MemoryCache
import com.norsaro.app.data.model.ConfigParse
import com.norsaro.app.data.net.Http
import com.norsaro.app.data.parser.SharePageParser
import com.norsaro.app.data.repo.PlayInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分层播放地址解析：
 *
 *   L0 data:application/ 内联地址 → 直接播
 *   L1 URL 自身直链 m3u8/mpd/mp4/flv/webm/mp3 → 直接播
 *   L2 抓取页面，由 SharePageParser 提取直链 → 直链播；失败 L3
 *   L3 兜底：公开解析取最快结果；失败提示换线路/换源
 *
 * 命中结果按原地址写入内存缓存；全程 IO 调度；返回 Result 给 UI 渲染。
 */
object MediaResolver {

    sealed class Result {
        data class Ready(
            val url: String,
            val mimeType: String?,
            val referer: String = "",
            val level: String = "L1",
            val fromCache: Boolean = false,
        ) : Result()

        data class Failed(val reason: String) : Result()
    }

    suspend fun resolve(
        rawUrl: String,
        parses: List<ConfigParse> = emptyList(),
    ): Result = withContext(Dispatchers.IO) {
        val url = rawUrl.trim().trim('"').replace("\\/", "/")
        if (url.isBlank()) return@withContext Result.Failed("播放地址为空")

        MemoryCache.getPlay(url)?.let {
            return@withContext Result.Ready(it.url, it.mimeType, it.referer, it.level, fromCache = true)
        }

        // L0 data: 内联地址直接播
        if (url.startsWith("data:application/")) {
            return@withContext readyAndCache(url, "application/x-mpegURL", "", "L0", url)
        }

        // L1 URL 自身直链
        guessMimeType(url)?.let {
            return@withContext readyAndCache(url, it, refererFor(url), "L1", url)
        }

        // L2 抓取页面提取直链；
        //     最后 L3 公开解析兜底
        val referer = refererFor(url)
        val html = Http.get(url, referer)
        if (!html.isNullOrBlank()) {
            val direct = SharePageParser.extract(html, url)
            if (direct != null) {
                // A scraped link without a known extension is assumed to be HLS.
                val m = guessMimeType(direct) ?: "application/x-mpegURL"
                return@withContext readyAndCache(direct, m, referer, "L2", url)
            }
        }

        // Receives the original page URL and its referer; null means no parse service returned a
        // link.
        val parsed = ParseClient.parseFastest(url, parses, referer)
        if (parsed != null) {
            val m = guessMimeType(parsed) ?: "application/x-mpegURL"
            return@withContext readyAndCache(parsed, m, referer, "L3", url)
        }
        Result.Failed("解析失败，请换线路或换源")
    }

    /**
     * The cache key is the caller's normalized input, not the resolved link, so a page URL maps
     * straight to its direct link on later calls.
     */
    private fun readyAndCache(url: String, mime: String, referer: String, level: String, cacheKey: String): Result.Ready {
        MemoryCache.putPlay(cacheKey, PlayInfo(url, mime, referer, level))
        return Result.Ready(url, mime, referer, level, false)
    }

    fun guessMimeType(url: String): String? {
        // Query and fragment are dropped and case folded, so "A.MP4?t=1" yields video/mp4.
        val pure = url.substringBefore('?').substringBefore('#').lowercase()
        return when {
            pure.endsWith(".m3u8") || pure.endsWith(".m3u") -> "application/x-mpegURL"
            pure.endsWith(".mpd") -> "application/dash+xml"
            pure.endsWith(".mp4") || pure.endsWith(".m4v") -> "video/mp4"
            pure.endsWith(".flv") -> "video/x-flv"
            pure.endsWith(".webm") -> "video/webm"
            pure.endsWith(".mp3") -> "audio/mpeg"
            else -> null
        }
    }

    /**
     * Plain substring match on the whole URL, first match wins; unmatched hosts get an empty
     * referer.
     */
    fun refererFor(url: String): String = when {
        url.contains("qq.com") -> "https://v.qq.com/"
        url.contains("youku.com") -> "https://v.youku.com/"
        url.contains("iqiyi.com") -> "https://www.iqiyi.com/"
        url.contains("mgtv.com") -> "https://www.mgtv.com/"
        url.contains("bilibili.com") -> "https://www.bilibili.com/"
        else -> ""
    }
}
