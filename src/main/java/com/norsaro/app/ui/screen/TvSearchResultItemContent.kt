/*
 * Lazy-list row for one search result. It looks up the result by index, draws its card and adds 6
 * dp of space below. Clicking the card passes that same result to onOpenDetail.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.VSpacer

class TvSearchResultItemContent(
    private val items: List<Vod>,
    private val onOpenDetail: (Vod) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val vod = items[index]
        SearchResultCard(vod = vod, onClick = { onOpenDetail(vod) })
        VSpacer(6)
    }
}
