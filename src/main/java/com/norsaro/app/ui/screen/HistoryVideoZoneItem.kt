/*
 * Shows the video zone as one lazy-list item: a ZoneBox in the primary color wraps
 * HistoryVideoZoneContent, and a 14-unit vertical gap follows it.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.local.FavoriteItem
import com.norsaro.app.data.local.HistoryItem
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.primaryColor

class HistoryVideoZoneItem(
    private val videoHis: List<HistoryItem>,
    private val videoFav: List<FavoriteItem>,
    private val onOpenDetail: (Vod) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The badge adds the history and favorite sizes, so a title in both lists counts twice.
        ZoneBox("影视区", videoHis.size + videoFav.size, primaryColor) {
            HistoryVideoZoneContent(
                videoHis = videoHis,
                onOpenDetail = onOpenDetail,
                videoFav = videoFav,
            )
        }
        VSpacer(14)
    }
}
