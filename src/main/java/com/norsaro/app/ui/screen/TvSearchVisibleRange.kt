/*
 * Builds a reader for the list's last visible index and its total item count.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyListState

private fun tvSearchVisibleRange(listState: LazyListState): () -> Pair<Int, Int> {
    return {
        val layoutInfo = listState.layoutInfo
        // If nothing is visible, the last index is reported as 0.
        val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        lastVisibleItemIndex to layoutInfo.totalItemsCount
    }
}
