/*
 * Flow collector that overwrites the search-results state with each emitted list, keeping no copy,
 * so the last emission wins.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.Vod

import kotlinx.coroutines.flow.FlowCollector

internal class SearchOnlyResultsCollector<T>(private val searchResults: MutableState<List<Vod>>) : FlowCollector<List<Vod>> {
    override suspend fun emit(value: List<Vod>) { searchResults.value = value }
}
