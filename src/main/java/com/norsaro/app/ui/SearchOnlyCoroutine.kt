/*
 * Same search steps as SearchCoroutine, minus the accumulated list. Each emission goes straight to
 * searchResults through SearchOnlyResultsCollector.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.repo.DataSourceFactory
import com.norsaro.app.ui.screen.SearchHistory

import kotlinx.coroutines.CoroutineScope

internal class SearchOnlyCoroutine(private val kw: String, private val searchLoading: MutableState<Boolean>, private val zone: MutableState<Zone>, private val searchResults: MutableState<List<Vod>>) {
    /**
     * Zone is read once at start. The loading flag is cleared when the stream ends, also when it
     * throws or is cancelled.
     */
    suspend operator fun invoke(scope: CoroutineScope) { searchLoading.value = true; SearchHistory.add(kw); try { DataSourceFactory.create(zone.value).searchStream(kw).collect(SearchOnlyResultsCollector<List<Vod>>(searchResults)) } finally { searchLoading.value = false } }
}
