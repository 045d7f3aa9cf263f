/*
 * Draws one cell of the episode grid. The grid index selects an episode number from items, and
 * that number sets the cell's label and its play target. A click sends that number, with the
 * current lineIndex state, to onPlay through PlayEpisodeAction. The cell for episode 0 also
 * carries firstEpFocus, so other code can send focus there.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.ui.textColor
import androidx.compose.ui.unit.sp
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.surfaceHi

/**
 * 选集网格条目渲染器。
 */
class EpisodeGridItem(
    private val items: List<Int>,
    private val firstEpFocus: FocusRequester,
    private val onPlay: (Int, Int) -> Unit,
    private val lineIndex: MutableState<Int>,
    private val episodes: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // From here on, i, not idx, decides the label, the focus hook and what gets played.
        val i = items[idx]
        // 第 0 集挂上首集的焦点请求器
        Box(if (i == 0) Modifier.focusRequester(firstEpFocus) else Modifier) {
            // Keyed on onPlay and i, the action is rebuilt only when one of them changes.
            // lineIndex is not a key.
            val onClick = remember(onPlay, i) { PlayEpisodeAction(onPlay, i, lineIndex) }
            FocusableBox(
                onClick = onClick,
                modifier = Modifier.height(38.dp),
                shape = RoundedCornerShape(8.dp),
                scale = 1.06f,
                base = surfaceColor,
                focusBg = surfaceHi,
            ) { EpisodeLabel(episodes, i) }
        }
    }
}

/** The episode name centred in its cell. */
@Composable
private fun EpisodeLabel(episodes: List<String>, i: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(episodes.getOrElse(i) { "第${i + 1}集" }, color = textColor, fontSize = 12.sp, maxLines = 1)
    }
}

/** Plays episode [ep] of the line selected when clicked. */
private class PlayEpisodeAction(
    private val onPlay: (Int, Int) -> Unit,
    private val ep: Int,
    private val lineIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = onPlay(lineIndex.value, ep)
}
