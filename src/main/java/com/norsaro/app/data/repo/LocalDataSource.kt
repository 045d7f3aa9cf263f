/*
 * Serves video search, detail, playback and home listings for one zone by asking that zone's
 * source providers and storing the results in MemoryCache. Each query first looks up a cache key
 * built from the zone tag, and only on a miss calls the providers. search asks providers one after
 * another, searchStream asks them all at once and emits a growing list as each one answers, and
 * detail falls back from the original site to a same-name search on the other sites. home ranks
 * providers with pickBest, using ratings and the shared lastLatency map, before fetching from them
 * in parallel.
 */
package com.norsaro.app.data.repo

import com.norsaro.app.data.cache.MemoryCache
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.resolver.MediaResolver
import com.norsaro.app.data.source.SourceHealth
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.data.source.SourceProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * 源选择策略（区分普通影视区 / VIP会员区）：
 *  - VIP 区  → providers(Zone.VIP)
 *  - 普通区  → providers(Zone.VIDEO)
 *
 * 实现要点：
 *  - 搜索：依次请求各源，汇总结果
 *  - 首页：只取最优的 3 个 CMS + 2 个平台源并行，非全量扫描
 *  - MemoryCache 全局缓存（搜索/详情/首页）—— 二次进入秒开
 *  - Dispatchers.IO 线程池，避免主线程阻塞
 *  - 结果按品名 + siteKey 去重
 */
class LocalDataSource(private val zone: Zone = Zone.VIDEO) : VodDataSource {

    /**
     * Goes at the front of every search and home cache key, so the VIP and video instances never
     * read each other's entries.
     */
    private val tag = if (zone == Zone.VIP) "vip" else "video"

    /**
     * Belongs to the companion, so all instances of both zones share one latency map; in this
     * class only pickBest reads it.
     */
    companion object {
        /** 延迟排行：siteKey → 最近一次请求耗时 (ms)，初始为空 */
        val lastLatency = ConcurrentHashMap<String, Long>()
    }

    override suspend fun search(kw: String, page: Int): List<Vod> = withContext(Dispatchers.IO) {
        // For example, tag "vip", keyword "abc" and page 2 give the key "vip|abc|2".
        val cacheKey = "$tag|$kw|$page"
        MemoryCache.getSearch(cacheKey)?.let { return@withContext it }

        val providers = SourceManager.providers(zone)
        if (providers.isEmpty()) return@withContext emptyList()

        // 串行请求各片源，失败的源忽略
        val allResults = mutableListOf<Vod>()
        // A provider that throws is treated like one with no results, so one failing site never
        // fails the whole search.
        for (p in providers) {
            runCatching { p.search(kw, page) }.getOrNull()?.let { allResults.addAll(it) }
        }

        // 按品名 + siteKey 去重
        val deduped = allResults.distinctBy { "${it.name}|${it.siteKey}" }
        // Empty results are not cached, so the next call asks the providers again.
        if (deduped.isNotEmpty()) MemoryCache.putSearch(cacheKey, deduped)
        deduped
    }

    override fun searchStream(kw: String): Flow<List<Vod>> = channelFlow {
        // Uses the page-1 key, so a cached result from search(kw, 1) is reused here, and the
        // reverse.
        val cacheKey = "$tag|$kw|1"
        MemoryCache.getSearch(cacheKey)?.let {
            trySend(it)
            return@channelFlow
        }

        val providers = SourceManager.providers(zone)
        if (providers.isEmpty()) { trySend(emptyList()); return@channelFlow }

        // 逐源请求 → 每个源有结果就立刻推送
        val results = mutableListOf<Vod>()
        // Results from providers finishing at the same time are merged under this lock, and every
        // emission sends the full deduplicated list so far, not just the new batch.
        val lock = Any()
        val jobs = providers.map { p ->
            launch(Dispatchers.IO) {
                val batch = runCatching { p.search(kw) }.getOrNull()
                if (!batch.isNullOrEmpty()) {
                    synchronized(lock) {
                        results.addAll(batch)
                        val deduped = results.distinctBy { "${it.name}|${it.siteKey}" }
                        trySend(deduped)
                    }
                }
            }
        }
        // Waits for every provider, so the cache write below holds the complete merged result.
        jobs.forEach { it.join() }

        // 全部完成后写入缓存；一无所获时推送空列表，不留上一次的结果
        synchronized(lock) {
            if (results.isNotEmpty())
                MemoryCache.putSearch(cacheKey, results.distinctBy { "${it.name}|${it.siteKey}" })
            else trySend(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The cache stores each result under the key of the input vod, so a later call for the same
     * vod gets back whichever version was found, including a swapped one.
     */
    override suspend fun detail(vod: Vod): Vod = withContext(Dispatchers.IO) {
        // 搜索结果已自带 lines → 写入缓存并直接返回，不做任何源请求
        if (vod.lines.isNotEmpty()) {
            MemoryCache.putDetail(vod.key, vod)
            return@withContext vod
        }
        // 1) 全局缓存命中
        MemoryCache.getDetail(vod.key)?.let { return@withContext it }

        val providers = SourceManager.providers(zone)

        // 2) 首选原源
        val original = providers.firstOrNull { it.siteKey == vod.siteKey }
        if (original != null) {
            val r = runCatching { original.detail(vod) }.getOrNull()
            if (r != null && r.lines.isNotEmpty()) {
                MemoryCache.putDetail(vod.key, r)
                return@withContext r
            }
        }

        // 3) 换源：在其它源中搜同名
        for (p in SourceManager.providers(zone).filter { it.siteKey != vod.siteKey }) {
            val hits = runCatching { p.search(vod.name) }.getOrNull()
            val hit = hits?.firstOrNull { it.lines.isNotEmpty() }
            if (hit != null) {
                val swapped = hit.copy(siteName = "${hit.siteName}(换源)")
                MemoryCache.putDetail(vod.key, swapped)
                return@withContext swapped
            }
        }
        // When nothing has lines, the input is returned unchanged and nothing is cached, so the
        // next call tries again.
        vod
    }

    override suspend fun play(episodeUrl: String): PlayInfo = withContext(Dispatchers.IO) {
        // Uses the parsers of this zone; a Failed result is thrown, so PlayRouter moves on.
        when (val r = MediaResolver.resolve(episodeUrl, SourceManager.parses(zone))) {
            is MediaResolver.Result.Ready ->
                PlayInfo(r.url, r.mimeType, r.referer, r.level)
            is MediaResolver.Result.Failed -> throw IllegalStateException(r.reason)
        }
    }

    /**
     * 首页推荐。
     *  - CMS 源取前 3 个最优源，平台源取前 2 个最优源（无需全刷），
     *    各自并行拉取分类首页、去重后合并。
     */
    override suspend fun home(): List<Vod> = withContext(Dispatchers.IO) {
        val cacheKey = "home|$tag"
        MemoryCache.getHome(cacheKey)?.let { return@withContext it }

        val providers = SourceManager.providers(zone)
        val cmsList = providers.filter { it.kind == SourceKind.CMS }
            .pickBest(3)
        val platList = providers.filter { it.kind == SourceKind.PLATFORM }
            .pickBest(2)

        val cmsItems = if (cmsList.isNotEmpty()) {
            // If the 7000 ms limit passes, the whole CMS group yields an empty list and its
            // unfinished requests are cancelled; otherwise at most 24 items are kept.
            withTimeoutOrNull(7000L) {
                cmsList.map { p ->
                    async { runCatching { p.category("", 1) }.getOrNull() ?: emptyList() }
                }.awaitAll().flatten().distinctBy { "${it.name}|${it.siteKey}" }.take(24)
            } ?: emptyList()
        } else emptyList()

        val platItems = if (platList.isNotEmpty()) {
            // Runs only after the CMS group has finished, so a call can take up to about 11 s in
            // total; the platform group keeps at most 12 items.
            withTimeoutOrNull(4000L) {
                platList.map { p ->
                    async { runCatching { p.category("", 1) }.getOrNull() ?: emptyList() }
                }.awaitAll().flatten().distinctBy { "${it.name}|${it.siteKey}" }.take(12)
            } ?: emptyList()
        } else emptyList()
        // CMS items always come before platform items.
        val result = cmsItems + platItems

        if (result.isNotEmpty()) MemoryCache.putHome(cacheKey, result)
        result
    }

    /** 从源列表中选出最优的 n 个（按评分 + 延迟综合排序）。
     *  - 综合分 = 评分 × 0.6 + 延迟分 × 0.4，降序取前 n 个
     *  - 缺少评分或延迟数据时按 50 分计
     */
    private fun List<SourceProvider>.pickBest(n: Int): List<SourceProvider> {
        // A list of n or fewer providers is returned in its original order without scoring.
        if (this.size <= n) return this
        return this.sortedByDescending { p ->
            val rating = SourceHealth.serverRatingOf(p.siteKey)?.score ?: 50
            // 越低延迟 = 越高分（上限100）
            val latencyMs = lastLatency[p.siteKey]
            val latencyScore = when {
                latencyMs == null -> 50   // 无数据给中等分
                latencyMs < 300 -> 100
                latencyMs < 600 -> 90
                latencyMs < 1000 -> 75
                latencyMs < 2000 -> 55
                latencyMs < 4000 -> 30
                else -> 10
            }
            (rating * 0.6 + latencyScore * 0.4).toInt()
        }.take(n)
    }

    /** 清空全部缓存后重新加载首页 */
    suspend fun refreshHome(): List<Vod> = withContext(Dispatchers.IO) {
        // The cache is cleared first so that home() finds no cached entry and fetches from the
        // providers again.
        MemoryCache.clearAll()
        home()
    }
}
