/*
 * Shows the live TV channel browser: a left column of group chips and a right pane with a search
 * field, a reload chip and a grid of channel cards. Channel data, groups, loading and error state
 * and the source label are all read from LiveHolder; only the selected group, the search text and
 * the search flag live in this screen. The list to show is chosen once per composition from those
 * three local values, and tapping a card hands its channel to onPlay.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsaro.app.data.live.LiveChannel
import com.norsaro.app.data.live.LiveManager
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.EmptyView
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.LoadingView
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.accentColor
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primaryColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.surfaceHi
import com.norsaro.app.ui.textColor

/** 电视直播源页（左分组 + 右频道卡网格）；[onPlay] 走播放器直放。 */
@Composable
fun LiveScreen(onBack: () -> Unit, onReload: () -> Unit, onPlay: (LiveChannel) -> Unit) {
    // The screen keeps no channel data of its own; reloading is delegated to onReload, and these
    // five values are re-read from LiveHolder on each composition.
    val channels = LiveHolder.channels
    val groups = LiveHolder.groups
    val loading = LiveHolder.loading
    val error = LiveHolder.error
    val source = LiveHolder.source

    // The group index is offset by one, so n selects groups[n - 1]; with groups [("央视", 20
    // channels), ("卫视", 30 channels)], index 2 shows the 30 卫视 channels.
    var selectedGroup by remember { mutableStateOf(0) }  // 0 = 全部
    var keyword by remember { mutableStateOf("") }
    // Says whether search results should replace the group view; typing and the IME search key set
    // it, while tapping a group chip clears it without clearing the keyword.
    var searching by remember { mutableStateOf(false) }

    // Search wins over the group choice, but only with a non-blank keyword; getOrNull turns an
    // index past the end of groups, for example after a reload shrinks them, into an empty list
    // instead of an exception.
    val list = when {
        searching && keyword.isNotBlank() -> LiveManager.search(keyword)
        selectedGroup == 0 -> channels
        else -> groups.getOrNull(selectedGroup - 1)?.second ?: emptyList()
    }

    Row(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
        // The column widens from 150dp to 168dp once there are more than six groups.
        Column(
            Modifier.width(if (groups.size > 6) 168.dp else 150.dp).fillMaxHeight()
                .background(surfaceColor, RoundedCornerShape(10.dp)).padding(10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Chip("←", false, onClick = onBack); Spacer(Modifier.width(8.dp))
                Text("直播", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            VSpacer(8)
            Text("${channels.size} 个频道", color = mutedColor, fontSize = 10.sp)
            VSpacer(10)
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Selecting a group drops out of search mode, so the list switches to the group
                // even though the old keyword stays in the field.
                Chip("全部 (${channels.size})", selectedGroup == 0, Modifier.fillMaxWidth(),
                    onClick = { selectedGroup = 0; searching = false }); VSpacer(6)
                // Each entry is destructured as (group name, its channels), and chip i maps to
                // selectedGroup i + 1 to keep the offset used by the list selection.
                groups.forEachIndexed { i, (g, l) ->
                    Chip("$g (${l.size})", selectedGroup == i + 1, Modifier.fillMaxWidth(),
                        onClick = { selectedGroup = i + 1; searching = false }); VSpacer(6)
                }
            }
        }
        Spacer(Modifier.width(18.dp))
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("电视直播", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Text(if (source.isNotBlank()) "源: $source" else "", color = mutedColor, fontSize = 10.sp)
                Spacer(Modifier.width(16.dp))
                // Clearing the text sets searching to false, which falls back to the selected
                // group; any non-blank input turns search back on.
                OutlinedTextField(
                    value = keyword, onValueChange = { keyword = it; searching = it.isNotBlank() },
                    placeholder = { Text("搜索频道") },
                    singleLine = true, shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textColor, unfocusedTextColor = textColor,
                        focusedContainerColor = surfaceColor, unfocusedContainerColor = surfaceColor,
                        focusedIndicatorColor = primaryColor, unfocusedIndicatorColor = Color(0x22FFFFFF)),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { searching = keyword.isNotBlank() }),
                    modifier = Modifier.width(200.dp),
                )
                Spacer(Modifier.width(10.dp))
                Chip("重载", false, onClick = onReload)
                Spacer(Modifier.width(10.dp))
                // Counts the list actually shown, filtered by group or search, not the total
                // channel count.
                Text("${list.size} 个", color = mutedColor, fontSize = 11.sp)
            }
            VSpacer(14)
            // Loading is checked first and error second, so a reload or failure never shows an old
            // list; the empty message tells "no channels loaded at all" apart from "this filter
            // matched nothing".
            when {
                loading -> LoadingView("正在加载直播源…")
                error.isNotBlank() -> EmptyView("加载失败", error)
                list.isEmpty() -> EmptyView("没有频道",
                    if (channels.isEmpty()) "点「重载」重试，或检查订阅里的 lives 配置" else "换个分组或关键词")
                else -> LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The key joins name and URL, so two channels that share a name but have
                    // different URLs still get distinct grid items.
                    items(list, key = { "${it.name}|${it.url}" }) { ch ->
                        ChannelCard(ch) { onPlay(ch) }
                    }
                }
            }
        }
    }
}

/**
 * A 64dp focusable card showing a logo box, the channel name and group, and a play marker while
 * focused.
 */
@Composable
private fun ChannelCard(channel: LiveChannel, onClick: () -> Unit) {
    FocusableBox(onClick, Modifier.height(64.dp), shape = RoundedCornerShape(10.dp),
        scale = 1.04f, base = surfaceColor, focusBg = surfaceHi) { focused ->
        Row(
            Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 台标：没有台标时只显示占位底框
            Box(Modifier.size(40.dp).background(Color(0x22FFFFFF), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center) {
                // A blank logo skips image loading entirely, leaving only the translucent 40dp
                // placeholder box.
                if (channel.logo.isNotBlank()) {
                    AsyncImage(model = channel.logo, contentDescription = channel.name,
                        contentScale = ContentScale.Fit, modifier = Modifier.size(36.dp))
                }
            }
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column all remaining width, so a long name is ellipsized
            // instead of pushing the play marker off the card.
            Column(Modifier.weight(1f)) {
                Text(channel.name, color = textColor, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(channel.group, color = mutedColor, fontSize = 10.sp,
                    maxLines = 1)
            }
            // The marker appears only while the card holds focus, which is how the focused card is
            // picked out during focus navigation.
            if (focused) Text("▶", color = accentColor, fontSize = 12.sp)
        }
    }
}
