/*
 * Flow collector that publishes each emitted result list to Compose state and mirrors it into a
 * caller-owned list.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.Vod

import kotlinx.coroutines.flow.FlowCollector

internal class SearchResultsCollector<T>(private val acc: MutableList<Vod>, private val searchResults: MutableState<List<Vod>>) : FlowCollector<List<Vod>> {
    /**
     * State is assigned first, then acc is emptied and refilled, so acc always holds just the
     * latest emission.
     */
    override suspend fun emit(value: List<Vod>) { searchResults.value = value; acc.clear(); acc.addAll(value) }
}
