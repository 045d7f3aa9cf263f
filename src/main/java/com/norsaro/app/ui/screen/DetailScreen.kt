/*
 * Renders the detail page for one video: a header with the meta line and title, a poster with
 * source facts and the introduction, play and favorite buttons, then a line picker, an episode
 * grid and a row of recommendations. Everything comes from the parameters except three local
 * states: the selected line, the intro expansion and the favorite flag. Clicks are passed back
 * through onPlay, onOpenDetail and onBack. On wide screens a fixed 300dp sidebar on the right can
 * show a QR card and a poster card.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.ui.PosterCard
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.LoadingView
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.accentColor
import com.norsaro.app.ui.dangerColor
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primaryColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.textColor

@Composable
fun VodDetailScreen(
    vod: Vod,
    detail: Vod,
    loading: Boolean,
    msg: String,
    recommendations: List<Vod>,
    onBack: () -> Unit,
    onPlay: (lineIndex: Int, epIndex: Int) -> Unit,
    onOpenDetail: (Vod) -> Unit
) {
    // Index into detail.lines for the line whose episodes are shown. It starts at 0 and is changed
    // only by the line chips.
    var lineIndex by remember { mutableStateOf(0) }
    var introExpanded by remember { mutableStateOf(false) }
    // Read from FavoriteStore once, keyed by the list item vod rather than detail, and afterwards
    // updated only from the return value of toggle.
    var favorite by remember { mutableStateOf(FavoriteStore.isFav(vod.key)) }
    val firstEpFocus = remember { FocusRequester() }

    // Runs again whenever detail.key changes. runCatching absorbs the exception requestFocus
    // throws when no composable holds firstEpFocus, which happens while loading or when there are
    // no episodes.
    LaunchedEffect(detail.key) { runCatching { firstEpFocus.requestFocus() } }

    val lines = detail.lines
    // getOrNull and orEmpty give an empty list when there are no lines or lineIndex is out of
    // range, so the code below never indexes a missing line.
    val currentEpisodes = lines.getOrNull(lineIndex)?.episodes.orEmpty()
    val config = LocalConfiguration.current
    // Sidebar ads on the detail page are only shown on wide screens.
    val isWide = config.screenWidthDp >= 720
    val ads = SourceManager.ads
    val qrcode = ads.qrcode
    val sidePoster = ads.sidePoster

    // Each sidebar card needs the global ad switch, its own switch and an image.
    val scroll = rememberScrollState()
    val qrShown = isWide && ads.enabled && qrcode.enabled && qrcode.image.isNotBlank()
    val sideShown = isWide && ads.enabled && sidePoster.enabled && sidePoster.image.isNotBlank()
    // The outer Row scrolls vertically as a whole. This is why the lazy grid below needs an
    // explicit height: a lazy layout cannot measure inside unbounded vertical space.
    Row(Modifier.fillMaxSize().verticalScroll(scroll)) {
    Column(Modifier.weight(1f).padding(horizontal = 24.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← 返回", selected = false, onClick = { onBack() })
            Spacer(Modifier.weight(1f))
            // Only the non-blank fields are joined. For example, year "2020" and typeName "剧情"
            // with a blank area and remarks give "2020 · 剧情".
            Text(
                listOf(detail.year, detail.area, detail.typeName, detail.remarks)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = mutedColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        VSpacer(12)
        Text(
            detail.name, color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            lineHeight = 30.sp,
            modifier = Modifier.fillMaxWidth()
        )

        VSpacer(16)
        Row {
            // The fixed 124x176dp box keeps the layout stable and shows the surface colour while
            // the image loads or when it fails.
            Box(Modifier.width(124.dp).height(176.dp).background(surfaceColor, RoundedCornerShape(10.dp))) {
                AsyncImage(
                    model = AppConfig.imageUrl(detail.pic),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                Row {
                    MetaItem("来源", detail.siteName, accentColor)
                    Spacer(Modifier.width(18.dp))
                    MetaItem("线路", "${lines.size} 条", textColor)
                    Spacer(Modifier.width(18.dp))
                    MetaItem("标识", detail.siteKey, textColor)
                }
                VSpacer(12)
                // Collapsed, the intro shows at most 3 lines; expanded, it has no line limit.
                Text(
                    detail.content.ifBlank { "暂无简介" },
                    color = textColor, fontSize = 12.sp, maxLines = if (introExpanded) Int.MAX_VALUE else 3,
                    lineHeight = 19.sp, modifier = Modifier.fillMaxWidth()
                )
                // Expand/collapse toggle only for long introductions
                if (detail.content.length > 80) {
                    Text(
                        if (introExpanded) "收起 ▲" else "展开 ▼",
                        color = primaryColor, fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp).clickable { introExpanded = !introExpanded }
                    )
                }
                VSpacer(14)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Play always starts at episode 0 of the selected line, and does nothing when
                    // that line has no episodes.
                    Chip("▶ 播放", onClick = { if (currentEpisodes.isNotEmpty()) onPlay(lineIndex, 0) }, selected = true)
                    // The Boolean returned by FavoriteStore.toggle becomes the new favorite state,
                    // which sets both the label and the selected look.
                    Chip(if (favorite) "已收藏" else "收藏", onClick = { favorite = FavoriteStore.toggle(vod) }, selected = favorite)
                }

                if (msg.isNotBlank()) {
                    VSpacer(10)
                    // A message containing "成功" is shown in the accent colour, and any other
                    // message in the danger colour.
                    Text(msg, color = if (msg.contains("成功")) accentColor else dangerColor, fontSize = 12.sp)
                }
            }
        }

        VSpacer(18)
        // The states are checked in order. While loading, the spinner wins even if lines are
        // already present; only after loading does an empty list show the error text.
        if (loading) {
            LoadingView("正在获取播放线路…")
        } else if (lines.isEmpty()) {
            Text("没有拿到播放线路。该源详情接口未返回，试试其他源。", color = dangerColor, fontSize = 13.sp)
        } else {
            SectionHeader("播放线路")
            VSpacer(8)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Iterating indices rather than items lets each chip store its own position into
                // lineIndex.
                items(lines.indices.toList()) { idx ->
                    val line = lines[idx]
                    Chip("${line.name} (${line.episodes.size}集)", selected = idx == lineIndex,
                        onClick = { lineIndex = idx })
                }
            }
            VSpacer(14)
            // lineIndex is zero-based, so the header adds 1.
            SectionHeader("选集", "第 ${lineIndex + 1} 条线路 · 共 ${currentEpisodes.size} 集")
            // The grid height assumes 8 chips per row at 48dp each plus 8dp. For 20 episodes,
            // (20+7)/8 = 3 rows gives 152dp. For 50 episodes, 7 rows gives 344dp, which is capped
            // at 260dp, and the grid then scrolls internally.
            VSpacer(8)
            // Grid height grows with the episode count, capped at 260dp
            LazyVerticalGrid(
                columns = GridCells.Adaptive(88.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                modifier = Modifier.height(((currentEpisodes.size + 7) / 8 * 48 + 8).dp.coerceAtMost(260.dp))
            ) {
                items(currentEpisodes.indices.toList()) { epIndex ->
                    val episode = currentEpisodes[epIndex]
                    Chip(
                        episode.name, selected = false, onClick = { onPlay(lineIndex, epIndex) },
                        modifier = if (epIndex == 0) Modifier.fillMaxWidth().focusRequester(firstEpFocus)
                        else Modifier.fillMaxWidth()
                    )
                }
            }

            // 推荐区域（相关影片）
            if (recommendations.isNotEmpty()) {
                VSpacer(20)
                SectionHeader("相关推荐")
                VSpacer(10)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys come from Vod.key and must be unique within the list, since a lazy row
                    // rejects duplicate keys.
                    items(recommendations, key = { it.key }) { item ->
                        PosterCard(
                            vod = item,
                            onClick = { onOpenDetail(item) }
                        )
                    }
                }
            }
            VSpacer(20)
        }
    }
    // Sidebar ads in a fixed-width column on the right.
    if (qrShown || sideShown) {
        // Alignment.Top pins the sidebar to the top of the Row instead of letting it center
        // against the taller main column.
        Column(
            modifier = Modifier
                .align(Alignment.Top)
                .width(300.dp)
                .padding(end = 24.dp, top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // When both cards are enabled, the QR card is placed above the poster.
            if (qrShown) QrAdCard(qrcode)
            if (sideShown) SidePosterCard(sidePoster)
        }
    }
    }
}

@Composable
private fun MetaItem(label: String, value: String, valueColor: Color) {
    Row {
        Text("$label ", color = mutedColor, fontSize = 11.sp)
        Text(value, color = valueColor, fontSize = 11.sp)
    }
}
