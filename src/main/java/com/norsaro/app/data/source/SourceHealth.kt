/*
 * Probes each source provider by requesting page 1 of its default category, times the call, and
 * turns the latency into a local score that is blended with a server rating. Server ratings are
 * parsed from JSON by parseServerRatings and installed by updateServerRatings into a shared
 * concurrent map. probeOne reads that map, so ratings must be installed before probing to affect
 * scores. probeAll runs every probe concurrently on the IO dispatcher, copies successful latencies
 * into LocalDataSource.lastLatency, and returns the results best first.
 */
package com.norsaro.app.data.source

import android.util.Log
import com.google.gson.JsonParser
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.repo.LocalDataSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 站源健康探测：并发请求各站源的首页分类，按实测延迟打分。
 * 健康分综合服务端评级与本地实测延迟。
 */
object SourceHealth {

    private const val TAG = "NorsaroHealth"

    data class Health(
        val siteKey: String,
        val siteName: String,
        val kind: SourceKind,
        val ok: Boolean,
        val latencyMs: Long,
        val localScore: Int,       // 本地实测分 0-100
        val serverScore: Int,      // 服务端评级分 0-100（-1 表示无服务端评级）
        val grade: String,
        val error: String = ""
    ) {
        /** 综合分 = 服务端 × 0.6 + 本地 × 0.4（无服务端评级时按 50 计） */
        val combined: Int
            get() {
                // A missing server rating counts as a neutral 50; e.g. no rating with localScore
                // 90 gives 50*0.6+90*0.4 = 66.
                val s = if (serverScore < 0) 50 else serverScore
                return (s * 0.6 + localScore * 0.4).toInt()
            }
    }

    /** 服务端评级映射（key → rating） */
    private val serverRatings = ConcurrentHashMap<String, ServerRating>()

    data class ServerRating(
        val score: Int,
        val grade: String,
        val latency: Long,
        val total: Int,
        val at: Long
    )

    fun updateServerRatings(map: Map<String, ServerRating>) {
        // Replaces the whole map rather than merging, so any key absent from the new map loses its
        // rating; the new ratings go in before the old keys go, so a probe never sees it empty.
        serverRatings.putAll(map)
        serverRatings.keys.retainAll(map.keys)
        Log.i(TAG, "服务器评级已更新: ${map.size} 个源")
    }

    fun serverRatingOf(siteKey: String): ServerRating? = serverRatings[siteKey]

    suspend fun probeAll(providers: List<SourceProvider>, timeoutMs: Long = 6000): List<Health> =
        withContext(Dispatchers.IO) {
            if (providers.isEmpty()) return@withContext emptyList()
            val results = providers.map { p ->
                async { probeOne(p, timeoutMs) }
            }.awaitAll()
            // 同步到 LocalDataSource.lastLatency
            results.forEach { h ->
                if (h.latencyMs >= 0) {
                    // Failed probes carry -1, so they never overwrite a latency already recorded
                    // for that site.
                    LocalDataSource.lastLatency[h.siteKey] = h.latencyMs
                }
            }
            // Sorting uses combined, not grade, so two sites with the same grade can still be
            // ordered apart.
            results.sortedByDescending { it.combined }
        }

    suspend fun probeOne(p: SourceProvider, timeoutMs: Long = 6000): Health {
        val t0 = System.currentTimeMillis()
        var ok = false
        var err = ""
        try {
            // An empty category id with page 1 stands in for the home listing; an empty result
            // counts as a failure with its own error text, and so does a call past timeoutMs.
            val r = withTimeout(timeoutMs) { p.category("", 1) }
            ok = r.isNotEmpty()
            err = if (ok) "" else "返回空列表"
        } catch (e: Throwable) {
            // Cancelling the probe itself goes on to the caller.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            // The message is cut to 60 characters, and a null message falls back to a generic
            // text.
            err = e.message?.take(60) ?: "异常"
        }
        val lat = System.currentTimeMillis() - t0
        // Time is measured on failure too but discarded: a failed site gets localScore 0 and
        // latencyMs -1.
        val localScore = scoreByLatency(if (ok) lat else -1)
        val rating = serverRatingOf(p.siteKey)
        val serverScore = rating?.score ?: -1
        return Health(
            siteKey = p.siteKey,
            siteName = p.siteName,
            kind = p.kind,
            ok = ok,
            latencyMs = if (ok) lat else -1,
            localScore = localScore,
            serverScore = serverScore,
            grade = gradeOf(localScore, serverScore),
            error = err
        )
    }

    private fun gradeOf(local: Int, server: Int): String {
        // Unlike combined, a missing server rating means the local score is used alone; e.g. local
        // 75 with server 80 gives 48+30 = 78, grade B, while a failed unrated site scores 0, grade
        // F.
        val score = if (server >= 0) (server * 0.6 + local * 0.4).toInt() else local
        return when {
            score >= 80 -> "A"
            score >= 60 -> "B"
            score >= 40 -> "C"
            score > 0   -> "D"
            else        -> "F"
        }
    }

    /**
     * Step table; e.g. 450 ms scores 90 and 2500 ms scores 30.
     */
    private fun scoreByLatency(ms: Long): Int = when {
        ms < 0 -> 0
        ms < 300 -> 100
        ms < 600 -> 90
        ms < 1000 -> 75
        ms < 2000 -> 55
        ms < 4000 -> 30
        else -> 10
    }

    /** 解析服务端评级 JSON（根对象或其 data 字段下的 sites 数组） */
    fun parseServerRatings(json: String?): Map<String, ServerRating> {
        val map = mutableMapOf<String, ServerRating>()
        if (json.isNullOrBlank()) return map
        try {
            val root = JsonParser.parseString(json).asJsonObject
            val data = if (root.has("data")) root["data"].asJsonObject else root
            // If there is no sites array, the result is an empty map.
            val sitesArr = data.getAsJsonArray("sites") ?: return map
            sitesArr.forEach { el ->
                val obj = el.asJsonObject
                // Entries with no key or no rating field are skipped, and a JSON null rating is
                // skipped as well.
                val key = obj.get("key")?.asString ?: return@forEach
                val rt = obj.get("rating") ?: return@forEach
                if (!rt.isJsonNull) {
                    val ratingObj = rt.asJsonObject
                    map[key] = ServerRating(
                        score = ratingObj.get("score")?.asInt ?: 0,
                        grade = ratingObj.get("grade")?.asString ?: "?",
                        latency = ratingObj.get("latency")?.asLong ?: -1,
                        total = ratingObj.get("total")?.asInt ?: -1,
                        at = ratingObj.get("at")?.asLong ?: 0
                    )
                }
            }
        } catch (e: Exception) {
            // Entries parsed before the error are kept, so a partly filled map is returned.
            Log.e(TAG, "解析服务器评级失败: ${e.message}")
        }
        return map
    }
}
