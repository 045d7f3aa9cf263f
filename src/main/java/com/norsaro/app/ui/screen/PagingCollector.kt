/*
 * Consumes pairs of last visible index and total count, and near the end of the list fetches the
 * next category page from the provider, appending unseen items to the shared CateState.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.SourceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class PagingCollector<T>(
    private val state: CateState,
    private val provider: SourceProvider?,
    private val scope: CoroutineScope,
) : FlowCollector<Pair<Int, Int>> {
    // Loads the next page once the last visible item is within five of the end
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        // For example, with a total of 40, a fetch starts once last reaches 35, and an empty grid
        // never fetches.
        if (total <= 0 || last < total - 5) return
        if (state.loadingMore || !state.hasMore || provider == null) return
        // The flag blocks overlapping fetches until this one finishes, because a failed call
        // becomes an empty list.
        state.loadingMore = true
        val nextPage = state.page + 1
        val more = runCatching { provider?.category(state.activeId, nextPage).orEmpty() }.getOrDefault(emptyList())
        if (more.isEmpty()) {
            state.hasMore = false
        } else {
            // Items are deduplicated by key plus siteKey, so a page made only of duplicates also
            // ends paging.
            val keys = state.rawList.map { it.key + it.siteKey }.toHashSet()
            val appended = more.filter { (it.key + it.siteKey) !in keys }
            state.rawList = state.rawList + appended
            state.list = state.rawList
            state.page = nextPage
            if (appended.isEmpty()) state.hasMore = false
        }
        state.loadingMore = false
    }
}
