/*
 * Holds live channel lists, load status, error text and source as Compose snapshot state, so the
 * UI recomposes when they change. The values are copied from LiveManager after each load. load
 * skips the call while a load is running, and after a successful load it also skips unless forced.
 * clear empties LiveManager and this state, so the next load fetches again.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norsaro.app.data.live.LiveChannel
import com.norsaro.app.data.live.LiveManager

object LiveHolder {
    var channels by mutableStateOf<List<LiveChannel>>(emptyList())
        private set
    var groups by mutableStateOf<List<Pair<String, List<LiveChannel>>>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var source by mutableStateOf("")
        private set

    private var loaded = false

    suspend fun load(urls: List<String> = emptyList(), force: Boolean = false) {
        if (loading) return
        // loaded is set only after a nonzero count, so a failed or empty load is retried on the
        // next call.
        if (loaded && !force) return

        loading = true
        error = ""

        // A failed load is treated as zero loaded channels
        val count = runCatching { LiveManager.load(urls) }.getOrDefault(0)

        // State is refreshed from LiveManager even when the load failed or returned zero channels.
        channels = LiveManager.all()
        groups = LiveManager.allGroups()
        source = LiveManager.lastSource

        if (count == 0) {
            error = LiveManager.lastError ?: "直播源加载失败"
        } else {
            loaded = true
        }

        loading = false
    }

    fun clear() {
        LiveManager.clear()
        channels = emptyList()
        groups = emptyList()
        loaded = false
        error = ""
    }
}
