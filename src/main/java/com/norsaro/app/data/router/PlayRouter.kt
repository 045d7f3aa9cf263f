/*
 * Picks a playable address for one episode: builds ordered line/episode candidates, then calls
 * play on each on the IO dispatcher and returns the first success.
 */
package com.norsaro.app.data.router

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.repo.PlayInfo
import com.norsaro.app.data.repo.VodDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选集播放解析：当前线/集无效则按序尝试其余线路，取到第一个可播地址即返回。
 */
object PlayRouter {

    data class Hit(val info: PlayInfo, val lineName: String, val episodeName: String)

    /** epIndex 为各线同集下标；按序试所有线，首条成功即返回，全部失败返回 null。 */
    suspend fun resolve(
        vod: Vod,
        epIndex: Int = 0,
        dataSource: VodDataSource,
    ): Hit? = withContext(Dispatchers.IO) {
        // 先试各线的同集，都没有时退回首条线路的首集
        val prefer = mutableListOf<Triple<String, String, String>>()
        /**
         * Lines lacking index epIndex are skipped, so candidates keep the order of vod.lines.
         */
        vod.lines.forEach { line ->
            val ep = line.episodes.getOrNull(epIndex) ?: return@forEach
            prefer.add(Triple(line.name, ep.name, ep.url))
        }
        /**
         * E.g. epIndex 5 with only three-episode lines leaves this empty, so line one's first
         * episode is tried.
         */
        if (prefer.isEmpty()) {
            vod.lines.firstOrNull()?.episodes?.firstOrNull()?.let { ep ->
                prefer.add(Triple(vod.lines.first().name, ep.name, ep.url))
            }
        }
        for ((line, epName, url) in prefer) {
            try {
                // A thrown failure moves on to the next candidate.
                val info = dataSource.play(url)
                return@withContext Hit(info, line, epName)
            } catch (_: Throwable) { /* 试下一条 */ }
        }
        /**
         * Reached when there were no candidates or every play call threw.
         */
        null
    }
}
