/*
 * Renders the Vod at position index as a VodCard whose lambda passes that same Vod to
 * onOpenDetail.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.PosterCard

@Composable
private fun VodItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Vod>,
    onOpenDetail: (Vod) -> Unit
) {
    val vod = items[index]
    PosterCard(vod, 92) { onOpenDetail(vod) }
}
