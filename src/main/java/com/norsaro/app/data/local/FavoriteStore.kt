/*
 * Keeps favorites in a list loaded once from LocalStore on first access, newest first. Each change
 * rewrites the whole list back through LocalStore. Entries are matched by vod key.
 */
package com.norsaro.app.data.local

import com.norsaro.app.data.model.Vod

/** 本地收藏库：懒加载内存缓存，增删后整体回写。 */
object FavoriteStore {
    private var loaded = false
    private var cache = mutableListOf<FavoriteItem>()

    private fun ensure() {
        if (!loaded) {
            cache = LocalStore.loadFavorites().toMutableList()
            loaded = true
        }
    }

    /**
     * Returns the live cache itself, so later toggles and removes show through a list obtained
     * earlier.
     */
    fun all(): List<FavoriteItem> { ensure(); return cache }
    fun keys(): Set<String> { ensure(); return cache.map { it.vod.key }.toSet() }
    fun isFav(key: String): Boolean = keys().contains(key)
    fun count(): Int = all().size

    /** 切换收藏；返回当前是否已收藏。 */
    fun toggle(vod: Vod): Boolean {
        ensure()
        val existed = cache.find { it.vod.key == vod.key }
        return if (existed != null) {
            cache.remove(existed)
            LocalStore.saveFavorites(cache)
            false
        } else {
            // New favorites are inserted at the front to keep the newest-first order.
            cache.add(0, FavoriteItem(vod = StoredVod.from(vod)))
            LocalStore.saveFavorites(cache)
            true
        }
    }

    fun remove(key: String) {
        ensure()
        // Drops every entry with the key. An unknown key still triggers a save.
        cache.removeAll { it.vod.key == key }
        LocalStore.saveFavorites(cache)
    }
}
