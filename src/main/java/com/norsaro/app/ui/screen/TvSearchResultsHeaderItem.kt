/*
 * Lazy-list item that heads the results with the size of the given list (a list of 3 yields "共 3
 * 部"), followed by 14 dp of space.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer

internal class TvSearchResultsHeaderItem(
    private val results: List<Vod>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("搜索结果", "共 ${results.size} 部")
        VSpacer(14)
    }
}
