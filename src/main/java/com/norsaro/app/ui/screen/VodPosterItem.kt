/*
 * Draws the poster card for the Vod at a list index and wires its click to open that Vod's
 * details.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.PosterCard

/**
 * LazyRow/LazyColumn 内渲染一张 vod 海报卡片的入口。
 */
class VodPosterItem(
    private val items: List<Vod>,
    private val onOpenDetail: (Vod) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val vod = items[idx]
        // The click handler is built anew on each recomposition and bound to this vod.
        PosterCard(
            vod, 104,
            OpenVodDetail(onOpenDetail, vod)
        )
    }
}
