/*
 * Draws each grid slot as a VodCard of width 116 for the Vod at that index, and the card's click
 * opens that Vod's detail.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.PosterCard

private class LazyGridVodItem(
    private val items: List<Any>,
    private val onOpenDetail: (Vod) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast expects every item to be a Vod, and any other type throws.
        val vod = items[index] as Vod
        PosterCard(
            vod = vod,
            width = 116,
            onClick = OpenDetailAction(onOpenDetail, vod),
        )
    }
}
