/*
 * Composable progress bar: draws a full-width track, a fill sized by the played fraction and,
 * while focused with a seek preview active, a time label. seekPreview, position and duration are
 * read from the activity on each composition, and a positive seekPreview takes precedence over the
 * playback position. Focus thickens the bar and switches the fill colour.
 */
package com.norsaro.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.ui.primaryColor

internal class SeekPreviewBar(
    private val activity: PlayerActivity,
) {
    @Composable
    operator fun invoke(focused: Boolean) {
        // A seekPreview of 0 or less means no preview, so the real position is shown.
        val displayed = if (activity.seekPreview > 0L) activity.seekPreview else activity.position
        // Example: 30_000 of 120_000 ms gives 0.25; overshoot clamps to 1, and a duration of 0 or
        // less shows an empty fill without dividing by zero.
        val fraction = if (activity.duration > 0L) (displayed.toFloat() / activity.duration).coerceIn(0f, 1f) else 0f
        // Track and fill are both aligned to the start, so the fill grows from the left edge of
        // the track.
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // 底轨
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (focused) 6.dp else 4.dp)
                    .background(
                        color = if (focused) Color(0x55FFFFFF) else Color(0x44FFFFFF),
                        shape = RoundedCornerShape(3.dp),
                    ),
            )
            // 已播进度
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(if (focused) 6.dp else 4.dp)
                    .background(
                        color = if (focused) primaryColor else Color.White,
                        shape = RoundedCornerShape(3.dp),
                    ),
            )
            // 拖动时间浮层
            if (focused && activity.seekPreview > 0L) {
                // Shows the previewed time, formatted by fmt, only while focused with a preview
                // active.
                Text(
                    text = fmt(displayed),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .background(Color(0xE65B9BFF), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
