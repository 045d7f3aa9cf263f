/*
 * Holds the playback history as a lazily loaded, newest-first list mirrored to LocalStore. add
 * puts a vod at the front with zero progress. saveProgress then updates that record in place
 * without reordering it. Every write persists the full list.
 */
package com.norsaro.app.data.local

import com.norsaro.app.data.model.Vod

/** 本地历史库：懒加载内存缓存，写时整体回写。 */
object HistoryStore {
    private var loaded = false
    private var cache = mutableListOf<HistoryItem>()

    private fun ensure() {
        if (!loaded) {
            cache = LocalStore.loadHistory().toMutableList()
            loaded = true
        }
    }

    fun all(): List<HistoryItem> { ensure(); return cache }
    fun count(): Int = all().size

    /** 记录开始播放（进度归零）。同一 vod 去重，移到最前。 */
    fun add(vod: Vod, epName: String, epIndex: Int = 0, lineIndex: Int = 0) {
        ensure()
        // Removing the existing key before inserting keeps one record per vod and moves it to the
        // front. Its earlier progress is discarded.
        cache.removeAll { it.vod.key == vod.key }
        cache.add(0, HistoryItem(
            vod = StoredVod.from(vod),
            epName = epName,
            epIndex = epIndex,
            lineIndex = lineIndex,
            positionMs = 0L,
            durationMs = 0L,
            updatedAt = System.currentTimeMillis(),
        ))
        LocalStore.saveHistory(cache)
    }

    /** 更新当前播放进度。 */
    fun saveProgress(vodKey: String, positionMs: Long, durationMs: Long) {
        ensure()
        // This does nothing for a vod that has no record yet, so add must come first.
        val item = cache.find { it.vod.key == vodKey } ?: return
        val idx = cache.indexOf(item)
        cache[idx] = item.copy(positionMs = positionMs, durationMs = durationMs,
            updatedAt = System.currentTimeMillis())
        LocalStore.saveHistory(cache)
    }

    /**
     * Returns 0 for a key with no record.
     */
    fun progressOf(vodKey: String): Long = all().find { it.vod.key == vodKey }?.positionMs ?: 0L

    fun remove(key: String) {
        ensure()
        cache.removeAll { it.vod.key == key }
        LocalStore.saveHistory(cache)
    }
    /**
     * Setting loaded stops ensure from later replacing the cleared list with a fresh load from
     * LocalStore.
     */
    fun clear() { cache.clear(); loaded = true; LocalStore.saveHistory(cache) }
}
