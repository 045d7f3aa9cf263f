/*
 * Renders one lazy-list row. It converts the stored item at index to a Vod and shows it as a card
 * that opens the detail view when clicked.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.local.StoredVod
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.PosterCard

/** Lazy list item content of SubFav: one VodCard per stored item. */
private class SubFavItemContent(private val items: List<StoredVod>, private val onOpenDetail: (Vod) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]; val v = s.toVod()
        // The click handler calls toVod again when clicked instead of capturing v.
        PosterCard(v, 86, onClick = { onOpenDetail(s.toVod()) })
    }
}
