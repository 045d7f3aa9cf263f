/*
 * Runs a one-shot end-to-end check on the IO dispatcher and writes every step to logcat. It loads
 * the home categories, drains the streaming home feed batch by batch, and logs the live groups. It
 * then walks the categories in order, looking for a VOD whose first sub-episode can become a
 * PlayTarget. If no category yields one, it dumps the metrics and returns null.
 */
package com.norsaro.app.debug

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * app 内一次性端到端自测, 结果输出到 logcat (tag NorsaroTest)。
 */
object SelfTest {

    private const val TAG = "NorsaroTest"

    /** 跑一轮: 每个分类首页找一部 VOD, 返 PlayTarget, 找不到返 null. */
    suspend fun run(context: Context): PlayTarget? = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        Log.i(TAG, "=== self-test 开始 (启动 ${t0}) ===")

        val repo = DataRepository(ServiceLocator.apiClient, ServiceLocator.mediaSourceRepository)
        val categories = repo.getCategories()
        Log.i(TAG, "home categories = ${categories.size} (耗时 ${System.currentTimeMillis() - t0}ms)")
        categories.forEachIndexed { i, cat ->
            Log.i(TAG, "  [$i] ${cat.typeName} (typeId=${cat.typeId}, position=${cat.position})")
        }

        // 流式拉首页, 逐批打印数量与耗时
        var batch = 0
        // collect suspends until the stream completes, so the category scan below starts only
        // after every batch has arrived.
        repo.streamHomeVods().collect { list ->
            batch++
            Log.i(TAG, "  流式第${batch}批: ${list.size} 部 (${System.currentTimeMillis() - t0}ms)")
        }

        // 直播分组: 名称(频道数)
        val groups = ServiceLocator.liveRepository.loadGroups(context)
        Log.i(TAG, "live groups = ${groups.joinToString { "${it.first}(${it.second.size})" }}")

        var target: PlayTarget? = null
        for (cat in categories) {
            // 每类的首页加载给 2s 上限, 避免被卡住的 origin 拖死整个运行.
            val resp = withTimeoutOrNull(2_000L) {
                repo.getCategoryVods(typeId = cat.typeId, page = 1, pageSize = 25)
            }
            // A null here means the 2s limit elapsed; only this category is skipped and the loop
            // moves on to the next.
            if (resp == null) {
                Log.w(TAG, "  cat '${cat.typeName}' 跳过 (2s 超时)")
                continue
            }
            // 找 1 集 VOD (vodPlayUrl 空, sub_episodes 有 ≥1)
            val one = resp.vods.firstOrNull { it.vodPlayUrl.isEmpty() && it.subEpisodes.isNotEmpty() }
            // A match requires a non-empty subEpisodes, so first() below cannot throw.
            if (one != null) {
                Log.i(TAG, "  cat '${cat.typeName}' → '${one.vodName}' ${one.subEpisodes.size} eps 取首集")
                val ep = one.subEpisodes.first()
                // mimeType is left null and referer empty; level carries the category name.
                target = PlayTarget(
                    vodName = one.vodName,
                    epName = ep.vodName,
                    url = ep.vodPlayUrl,
                    mimeType = null,
                    referer = "",
                    level = cat.typeName,
                )
                // Breaking keeps the first match in category order, so later categories are never
                // requested.
                break
            }
            Log.w(TAG, "  cat '${cat.typeName}' 首页无 1 集 VOD (page 1 共 ${resp.vods.size} 部)")
        }

        if (target == null) {
            Log.e(TAG, "!! 整 app 没找到任何 1 集 VOD 去跑")
            // Metrics are dumped only on this failure path.
            Metrics.snapshot().forEach { (line, s) ->
                Log.i(TAG, "metric [$line] n=${s.count} ttff=${s.ttffMs} reconn=${s.reconnectCount} " +
                    "stall=${s.stallCount}/${s.stallMs}ms islive=${s.isLive} buf=${s.bufferedMs}")
            }
            Log.i(TAG, "=== self-test 结束 ===")
            return@withContext null
        }
        // The URL is logged as its first 120 and last 40 chars; a 100-char URL shows in full,
        // followed by its last 40 chars again.
        Log.i(TAG, "播放目标: vod=${target.vodName} ep=${target.epName} url=${target.url.take(120)}…${target.url.takeLast(40)} mime=${target.mimeType}")
        target
    }

    /** 待播参数打包. */
    data class PlayTarget(
        val vodName: String,
        val epName: String,
        val url: String,
        val mimeType: String?,
        val referer: String,
        val level: String,
    )
}
