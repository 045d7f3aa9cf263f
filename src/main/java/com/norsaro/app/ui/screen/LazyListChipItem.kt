/*
 * Draws one sub-category chip per lazy list slot: the slot index picks a sub-category index from
 * items, and that index supplies the chip's label and its selected state.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norsaro.app.ui.Chip

private class LazyListChipItem(
    private val items: List<Int>,
    private val names: List<String>,
    private val state: CateState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val subIndex = items[index]
        // Click handler is cached per state and sub-category index
        val onClick = remember(state, subIndex) { TvSubCategorySelect(state, subIndex) }
        Chip(
            text = names[subIndex],
            selected = subIndex == state.subIndex,
            onClick = onClick,
        )
    }
}
