/*
 * Reports the grid's last visible item index paired with its total item count, using 0 as the
 * index when nothing is visible.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridState

private class GridPositionSupplier(
    private val gridState: LazyGridState,
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> {
        val info = gridState.layoutInfo
        return (info.visibleItemsInfo.lastOrNull()?.index ?: 0) to info.totalItemsCount
    }
}
