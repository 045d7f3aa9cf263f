/*
 * Draws horizontal card rows for saved videos and watch history, with each row item passed to
 * FavCard. A stored favorite or a history entry counts as VIP when its zone is "VIP" or its
 * trimmed typeName is in VIP_TYPE_NAMES. SubFav adds a header and spacing around its row, but
 * HistoryRow draws only the row itself.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.data.local.HistoryItem
import com.norsaro.app.data.local.StoredVod
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.textSubColor

/** VIP 判定：除 zone=='VIP' 外，去掉首尾空白后的 typeName 属于 VIP_TYPE_NAMES 的也视为 VIP。 */
private fun isVipHistory(h: HistoryItem): Boolean =
    h.vod.zone == "VIP" || h.vod.typeName.trim() in VIP_TYPE_NAMES
/**
 * This is the same rule as isVipHistory, but it reads zone and typeName straight from the stored
 * row.
 */
private fun isVipStored(v: StoredVod): Boolean =
    v.zone == "VIP" || v.typeName.trim() in VIP_TYPE_NAMES

/* ---------------- Sub ---------------- */
@Composable private fun ColumnScope.SubFav(title: String, list: List<StoredVod>, withProgress: Boolean, onOpenDetail: (Vod) -> Unit) {
    // An empty list returns before the title and spacers are drawn, so the section takes no
    // vertical space.
    if (list.isEmpty()) return
    Text(title, color = textSubColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    VSpacer(7)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        // LazyRow keys must be unique, so two rows sharing a vodId make Compose throw.
        items(list, key = { it.vodId }) { row ->
            FavCard(row.toVod(), title = row.episodeName.ifBlank { row.vodName }, prog = "", isVip = isVipStored(row), progress = 0f, showProgress = false, onOpenDetail = onOpenDetail)
        }
    }
    VSpacer(13)
}

@Composable private fun HistoryRow(list: List<HistoryItem>, withProgress: Boolean, onOpenDetail: (Vod) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        items(list, key = { it.vodId }) { h ->
            val prog = if (h.duration > 0) h.position.toFloat() / h.duration else 0f
            // The progress fraction is position/duration, so 300 of 1200 gives 0.25. A duration of
            // zero or less gives 0 instead of dividing.
            FavCard(h.vod, title = h.episodeName.ifBlank { h.vod.name }, prog = h.remain, isVip = isVipHistory(h), progress = prog, showProgress = withProgress, onOpenDetail = onOpenDetail)
        }
    }
}
