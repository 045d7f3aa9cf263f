/*
 * Resolves a page URL into a playable stream URL by sending it to configured parse endpoints and
 * scanning their response bodies. parseFastest runs all endpoints with a non-blank URL at once on
 * IO threads and keeps the first non-null answer, while parseSerial tries them in list order. Both
 * go through tryOne, which builds and sends the request, and extractFromBody, which finds a URL by
 * known JSON keys or any m3u8 link. Failures become null rather than exceptions.
 */
package com.norsaro.app.data.resolver

import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.model.ConfigParse
import com.norsaro.app.data.net.Http
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import okhttp3.Request

/**
 * Client for parse endpoints. A parse returns data (not necessarily m3u8),
 * so we extract a stream URL via heuristics + JSON key scan.
 */
object ParseClient {

    /**
     * Try ALL parses concurrently, return the FIRST one that yields a stream URL.
     * Remaining requests are cancelled once a result is found. Their blocking calls can't be
     * interrupted, so they run in their own scope, which this call doesn't wait for.
     */
    suspend fun parseFastest(pageUrl: String, parses: List<ConfigParse>, referer: String): String? = coroutineScope {
        val live = parses.filter { it.url.isNotBlank() }
        if (live.isEmpty()) return@coroutineScope null
        // Unbounded capacity means no sender ever waits, even after the loop below stops
        // receiving; a late sender finds the channel closed, and trySend drops its answer.
        val ch = Channel<String?>(capacity = Channel.UNLIMITED)
        val jobs = live.map { p ->
            CoroutineScope(Dispatchers.IO).launch {
                val url = runCatching { tryOne(p, pageUrl, referer) }.getOrNull()
                ch.trySend(url)
            }
        }
        var result: String? = null
        // Each job sends exactly once, so live.size receives cover every result; once one is
        // non-null, the remaining iterations skip receiving.
        repeat(live.size) {
            if (result != null) return@repeat
            val u = ch.receive()
            if (u != null) result = u
        }
        jobs.forEach { it.cancel() }
        ch.close()
        result
    }

    /** Tries the parses one after another and returns the first result. */
    suspend fun parseSerial(pageUrl: String, parses: List<ConfigParse>, referer: String): String? =
        withContext(Dispatchers.IO) {
            for (p in parses) {
                if (p.url.isBlank()) continue
                // The first non-null result ends the loop at once, so later parses are never
                // requested.
                tryOne(p, pageUrl, referer)?.let { return@withContext it }
            }
            null
        }

    private fun tryOne(p: ConfigParse, pageUrl: String, referer: String): String? = try {
        // The encoded page URL is appended as-is, so p.url must already end with its query prefix,
        // for example "...?url=".
        val target = p.url + URLEncoder.encode(pageUrl, "UTF-8")
        val req = Request.Builder().url(target)
            .header("User-Agent", AppConfig.userAgent)
            .apply { if (referer.isNotBlank()) header("Referer", referer) }
            .build()
        Http.client.newCall(req).execute().use { resp ->
            resp.body?.string()?.let { body ->
                extractFromBody(body)
            }
        }
    } catch (_: Exception) { null }

    private fun extractFromBody(body: String): String? {
        val t = body.trim()
        // A raw playlist body carries no URL to extract
        if (t.startsWith("#EXTM3U")) return null
        // JSON {url}
        Regex("\"(?:url|m3u8|play_url|playUrl)\"\\s*:\\s*\"([^\"]+)\"").find(t)?.let {
            return it.groupValues[1].replace("\\/", "/")
        }
        // Fallback: the first http or https link containing ".m3u8", cut at whitespace, quotes,
        // angle brackets or backslashes.
        Regex("https?:[^\\s\"'<>\\\\]+?\\.m3u8[^\\s\"'<>\\\\]*").find(t)?.let {
            return it.value.replace("\\/", "/")
        }
        return null
    }
}
