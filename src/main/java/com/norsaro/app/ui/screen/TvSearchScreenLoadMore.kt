/*
 * Collects (last visible index, total count) pairs and fetches the next search page when scrolling
 * nears the end. Shared MutableState flags block loads that would overlap, that come after paging
 * has ended, or that have no keyword. New results are deduplicated against those already shown and
 * appended. The page counter advances only when a fetch returns items.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.SourceProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private fun tvSearchScreenLoadMore(
    provider: SourceProvider?,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    keyword: MutableState<String>,
    page: MutableState<Int>,
    allResults: MutableState<List<Vod>>
): FlowCollector<Pair<Int, Int>> {
    return FlowCollector { visiblePair ->
        val lastVisible = visiblePair.first
        val total = visiblePair.second
        // Nothing is loaded until the list has items.
        if (total <= 0) return@FlowCollector
        // Load the next page once the last visible item is within 3 of the end
        if (lastVisible < total - 3 || loadingMore.value || !hasMore.value || keyword.value.isBlank()) return@FlowCollector
        val provider = provider ?: return@FlowCollector
        loadingMore.value = true
        // A failed search counts as an empty page, which sets hasMore to false.
        val newItems = runCatching {
            val nextPage = page.value + 1
            provider.search(keyword.value, nextPage)
        }.getOrElse { emptyList() }
        if (newItems.isEmpty()) {
            hasMore.value = false
        } else {
            // Drop results already shown, identified by key + siteKey
            val seen = allResults.value.map { it.key + it.siteKey }.toHashSet()
            val uniqueNew = newItems.filter { (it.key + it.siteKey) !in seen }
            allResults.value = allResults.value + uniqueNew
            page.value = page.value + 1
            // A page with fewer than 20 items, or with only duplicates, counts as the last, so 12
            // new items stop further loads.
            if (uniqueNew.isEmpty() || newItems.size < 20) hasMore.value = false
        }
        loadingMore.value = false
    }
}
