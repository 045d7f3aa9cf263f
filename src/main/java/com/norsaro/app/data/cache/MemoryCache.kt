package com.norsaro.app.data.cache

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.repo.PlayInfo

/**
 * 带过期时间的 LRU 内存缓存
 */
object MemoryCache {
    /**
     * Access order (third argument true) makes every read move its key to the tail, so when a put
     * grows the map past 50, the least recently used key is evicted.
     */
    private val searchMap = object : LinkedHashMap<String, Entry<List<Vod>>>(64, .75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Entry<List<Vod>>>?) = size > 50
    }
    private val homeMap = object : LinkedHashMap<String, Entry<List<Vod>>>(8, .75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Entry<List<Vod>>>?) = size > 8
    }
    private val detailMap = object : LinkedHashMap<String, Entry<Vod>>(128, .75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Entry<Vod>>?) = size > 100
    }
    private val playMap = object : LinkedHashMap<String, Entry<PlayInfo>>(256, .75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Entry<PlayInfo>>?) = size > 200
    }
    /**
     * Lifetimes in milliseconds: search 60000 (one minute), home ten minutes, detail six hours,
     * play thirty minutes.
     */
    private const val SEARCH_TTL = 60 * 1000L
    private const val HOME_TTL = 10 * 60 * 1000L
    private const val DETAIL_TTL = 6 * 60 * 60 * 1000L
    private const val PLAY_TTL = 30 * 60 * 1000L

    /**
     * Expiry is checked only on read, and the check is strict: an entry put at 1000 has exp 61000,
     * is still returned at 61000, and is removed at 61001, returning null.
     */
    fun getSearch(key: String): List<Vod>? = searchMap[key]?.let { if (System.currentTimeMillis() > it.exp) { searchMap.remove(key); null } else it.v }
    /**
     * Putting an existing key replaces its entry and restarts its lifetime from now.
     */
    fun putSearch(key: String, value: List<Vod>) { searchMap[key] = Entry(value, System.currentTimeMillis() + SEARCH_TTL) }

    fun getHome(key: String): List<Vod>? = homeMap[key]?.let { if (System.currentTimeMillis() > it.exp) { homeMap.remove(key); null } else it.v }
    fun putHome(key: String, value: List<Vod>) { homeMap[key] = Entry(value, System.currentTimeMillis() + HOME_TTL) }

    fun getDetail(key: String): Vod? = detailMap[key]?.let { if (System.currentTimeMillis() > it.exp) { detailMap.remove(key); null } else it.v }
    fun putDetail(key: String, value: Vod) { detailMap[key] = Entry(value, System.currentTimeMillis() + DETAIL_TTL) }

    /**
     * Play entries are keyed by URL rather than by a search or detail key.
     */
    fun getPlay(url: String): PlayInfo? = playMap[url]?.let { if (System.currentTimeMillis() > it.exp) { playMap.remove(url); null } else it.v }
    fun putPlay(url: String, value: PlayInfo) { playMap[url] = Entry(value, System.currentTimeMillis() + PLAY_TTL) }

    fun clearAll() { searchMap.clear(); homeMap.clear(); detailMap.clear(); playMap.clear() }
    /**
     * Counts include expired entries that have not been read since they expired.
     */
    fun stats() = "搜索${searchMap.size} 首页${homeMap.size} 详情${detailMap.size} 播放${playMap.size}"
    /**
     * Pairs the cached value with its absolute expiry time in epoch milliseconds.
     */
    private class Entry<T>(val v: T, val exp: Long)
}
