/*
 * Draws grouped history cards. The private ZoneBox builds a rounded, translucent card with an
 * accent bar, a title and a count, then runs its content inside the card's Column. SubHistory is a
 * ColumnScope extension meant to be placed in such a column. It stacks a label, a HistoryRow and
 * spacing, and it is skipped when its list is empty.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.data.local.HistoryItem
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.borderColor
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.textColor
import com.norsaro.app.ui.textSubColor

/** 分组卡片外框 */
@Composable
private fun ZoneBox(
    title: String,
    count: Int,
    accent: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    // The clip comes before the background so the fill follows the 12dp corners. Padding is
    // applied last, so content sits 14dp inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceColor.copy(alpha = 0.55f))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Draws a 3×13dp vertical bar in the group's accent colour, marking the title.
            Box(Modifier.width(3.dp).height(13.dp).background(accent, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(9.dp))
            Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(10.dp))
            // The count is shown exactly as passed, so 0 displays as "0 部".
            Text("$count 部", color = mutedColor, fontSize = 10.sp)
        }
        VSpacer(12)
        // Content runs in this Column's scope, so items stack vertically below the header.
        content()
    }
}

/** 分组内的一组历史，标签 + HistoryRow，空则不渲染 */
@Composable
fun ColumnScope.SubHistory(
    title: String,
    list: List<HistoryItem>,
    withProgress: Boolean,
    onOpenDetail: (Vod) -> Unit
) {
    // Returning early emits nothing, so an empty group leaves no label or gap.
    if (list.isEmpty()) return
    Text(title, color = textSubColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    VSpacer(7)
    HistoryRow(list, withProgress, onOpenDetail)
    // This trailing 13dp gap is added after every non-empty group, including the last.
    VSpacer(13)
}
