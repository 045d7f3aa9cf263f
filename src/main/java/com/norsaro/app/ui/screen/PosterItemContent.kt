/*
 * Renders the poster for one index of a vod list and wires its tap to open that vod's detail
 * through OpenDetailAction.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.PosterCard

class PosterItemContent(
    private val items: List<Vod>,
    private val onOpenDetail: (Vod) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list, so it must be within the bounds of items.
        val vod = items[i]
        PosterCard(vod, 108, OpenDetailAction(onOpenDetail, vod))
    }
}
