/*
 * Shows the member zone as one lazy-list item: a ZoneBox in the accent color stacks two history
 * sections and a favorites section, with a 10-unit gap after it. The badge adds the history and
 * favorite sizes.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.data.local.FavoriteItem
import com.norsaro.app.data.local.HistoryItem
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.accentColor

class HistoryVipZoneItem(
    private val vipHis: List<HistoryItem>,
    private val vipFav: List<FavoriteItem>,
    private val onOpenDetail: (Vod) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ZoneBox("会员区", vipHis.size + vipFav.size, accentColor) {
            // Both history sections get the same vipHis list and differ only in title and
            // keepCount, so each entry shows up under both.
            SubHistory(
                title = "继续观看",
                list = vipHis,
                withProgress = true,
                onOpenDetail = onOpenDetail
            )
            SubHistory(
                title = "全部历史",
                list = vipHis,
                withProgress = false,
                onOpenDetail = onOpenDetail
            )
            SubFav(
                title = "收藏",
                list = vipFav.map { it.vod },
                withProgress = false,
                onOpenDetail = onOpenDetail
            )
        }
        VSpacer(10)
    }
}
