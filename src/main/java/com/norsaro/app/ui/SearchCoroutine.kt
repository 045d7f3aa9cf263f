/*
 * Runs one keyword search. It raises a loading flag, records the keyword in history, then streams
 * results into state and a local list. The flag drops when the stream ends, however it ends.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.repo.DataSourceFactory
import com.norsaro.app.ui.screen.SearchHistory

import kotlinx.coroutines.CoroutineScope

internal class SearchCoroutine(private val kw: String, private val searchLoading: MutableState<Boolean>, private val zone: MutableState<Zone>, private val searchResults: MutableState<List<Vod>>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        searchLoading.value = true
        SearchHistory.add(kw)
        // zone is read once here, so changing it mid-search does not redirect this search.
        val ds = DataSourceFactory.create(zone.value)
        val acc = mutableListOf<Vod>()
        // Suspends until the flow completes, with each emission replacing the previous results.
        // The flag drops in finally, so a throw or cancellation clears it too.
        try { ds.searchStream(kw).collect(SearchResultsCollector<List<Vod>>(acc, searchResults)) }
        finally { searchLoading.value = false }
    }
}
