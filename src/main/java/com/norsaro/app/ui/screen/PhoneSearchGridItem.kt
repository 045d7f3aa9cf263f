/*
 * Produces an index-based composable grid item that shows each video as a card.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.PosterCard

private fun phoneSearchGridItem(
    items: List<Vod>,
    onOpenDetail: (Vod) -> Unit
): @Composable (LazyGridItemScope, Int) -> Unit {
    return { _, index ->
        val vod = items[index]
        // Selecting the card calls onOpenDetail with the video captured for this index.
        PosterCard(vod = vod, width = 92, onClick = { onOpenDetail(vod) })
    }
}
