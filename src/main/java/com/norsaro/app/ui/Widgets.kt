/*
 * Compose widgets for browsing Vod items: a paged banner, category chips, titled horizontal poster
 * rows, filter chip rows, ranked list entries and a numeric on-screen keypad. Every interactive
 * piece is wrapped in FocusableBox, which takes the click handler, shape and background colours
 * and passes a focused flag back to its content, so each caller decides its own focus styling.
 * Widgets that show artwork pass vod.pic through AppConfig.imageUrl and load the result with
 * Coil's AsyncImage. Colours come from shared values such as surfaceColor, textColor and
 * primaryColor. The banner and the poster row draw nothing at all for an empty list.
 */
package com.norsaro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.norsaro.app.data.update.UpdateInfo
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.model.Vod

/**
 * Shows one full-width 180dp page per banner, with title and remarks over a bottom scrim and a
 * page indicator in the bottom-right corner.
 */
@Composable
fun BannerPager(banners: List<Vod>, onClick: (Vod) -> Unit, modifier: Modifier = Modifier) {
    // The return comes before rememberPagerState, so the pager state exists only while there are
    // banners. If the list empties and later refills, a fresh state is created and paging starts
    // again at the first page.
    if (banners.isEmpty()) return
    // pageCount is a lambda read by the pager, so a change in banners.size is picked up without
    // creating a new state.
    val state = rememberPagerState(pageCount = { banners.size })
    Box(modifier.fillMaxWidth()) {
        HorizontalPager(state = state, modifier = Modifier.fillMaxWidth().height(180.dp)) { page ->
            val vod = banners[page]
            Box(
                Modifier.fillMaxSize().padding(horizontal = 2.dp).clip(RoundedCornerShape(12.dp)).background(surfaceColor)
                    .clickable { onClick(vod) },
            ) {
                AsyncImage(
                    model = AppConfig.imageUrl(vod.pic),
                    contentDescription = vod.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // This 70dp strip fades from transparent to translucent black across the bottom of
                // the image, so the title and remarks drawn over it stay legible on bright
                // artwork.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))),
                )
                Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    Text(
                        vod.name,
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The remarks line is left out when it is blank, so a title without remarks
                    // sits alone at the bottom.
                    if (vod.remarks.isNotBlank()) Text(vod.remarks, color = textSubColor, fontSize = 11.sp)
                }
            }
        }
        // Reading state.currentPage here recomposes the dots whenever the page changes. The
        // current page gets a 16x6dp pill and every other page a 6x6dp dot; for three banners on
        // page 1 the widths are 6, 16 and 6.
        Row(
            Modifier.align(Alignment.BottomEnd).padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            repeat(banners.size) { i ->
                Box(
                    Modifier.size(if (i == state.currentPage) 16.dp else 6.dp, 6.dp)
                        .background(if (i == state.currentPage) primaryColor else Color(0x88FFFFFF), RoundedCornerShape(3.dp)),
                )
            }
        }
    }
}

@Composable
fun CategoryEntry(label: String, onClick: () -> Unit) {
    // The focused flag from FocusableBox switches the label from the sub colour at normal weight
    // to the main colour at medium weight.
    FocusableBox(onClick, modifier = Modifier.height(40.dp), shape = RoundedCornerShape(10.dp), 1.04f, focusBg = surfaceHi) { focused ->
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (focused) textColor else textSubColor,
                fontSize = 13.sp,
                fontWeight = if (focused) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws a header (accent bar, title, item count) above a LazyRow of PosterCards at cardWidth dp
 * each. An empty list draws neither the header nor the row.
 */
@Composable
fun VodRow(title: String, items: List<Vod>, cardWidth: Int = 150, onItemClick: (Vod) -> Unit) {
    if (items.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(width = 3.dp, height = 14.dp)
                    .background(primaryColor, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(8.dp))
            Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(9.dp))
            // The count is the full size of items, not how many cards are currently on screen.
            Text("${items.size} 部", color = mutedColor, fontSize = 10.sp)
        }
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // LazyRow keys must be unique within the row. Keying by type, site and id lets two
            // items that share an id but come from other sites or types sit side by side.
            items(items, key = { vodRowKey(it) }) { vod ->
                PosterCard(vod, cardWidth, onClick = { onItemClick(vod) })
            }
        }
    }
}

/**
 * Joins typeName and the vod key (site and id); typeName 电影 with key a:42 gives "电影:a:42".
 */
private fun vodRowKey(vod: Vod): String {
    return "${vod.typeName}:${vod.key}"
}

@Composable
fun PosterCard(vod: Vod, width: Int = 110, onClick: () -> Unit) {
    FocusableBox(onClick, modifier = Modifier.width(width.dp), shape = RoundedCornerShape(8.dp), 1.06f) { _ ->
        Column {
            // The poster height is width times 1.42. The default 110 gives about 156dp, and
            // VodRow's 150 gives 213dp.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height((width * 1.42f).dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(surfaceColor),
            ) {
                AsyncImage(
                    model = AppConfig.imageUrl(vod.pic),
                    contentDescription = vod.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The remarks badge sits in the poster's bottom-right corner and is drawn only for
                // non-blank remarks.
                if (vod.remarks.isNotBlank()) {
                    Text(
                        vod.remarks,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(Color(0xCC000000))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = textColor,
                        fontSize = 10.sp,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                vod.name,
                color = textColor,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun FilterRow(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = mutedColor, fontSize = 11.sp, modifier = Modifier.width(44.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are built over indices rather than strings, so onSelect and the highlight both
            // work by position.
            val indices = options.indices.toList()
            items(indices) { index ->
                val on = selected == index
                // Index 0 always reads "全部" whatever options[0] holds; options ["x", "a", "b"]
                // show "全部", "a", "b". A selected value outside the indices highlights no chip.
                val display = if (index == 0) "全部" else options[index]
                FocusableBox(
                    { onSelect(index) },
                    modifier = Modifier.height(28.dp),
                    base = if (on) primaryColor else surfaceColor,
                    shape = RoundedCornerShape(14.dp),
                ) { _ ->
                    Box(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                        Text(
                            display,
                            color = if (on) textColor else textSubColor,
                            fontSize = 11.sp,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Same index rules as FilterRow, including "全部" at index 0, at smaller sizes: 22dp chips, 9sp text
 * and a 30dp label column.
 */
@Composable
fun MiniFilterRow(label: String, options: List<String>, selected: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = mutedColor, fontSize = 10.sp, modifier = Modifier.width(30.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val indices = options.indices.toList()
            items(indices) { index ->
                val on = selected == index
                val display = if (index == 0) "全部" else options[index]
                FocusableBox(
                    { onSelect(index) },
                    modifier = Modifier.height(22.dp),
                    base = if (on) primaryColor else surfaceColor,
                    shape = RoundedCornerShape(11.dp),
                ) { _ ->
                    Box(Modifier.fillMaxSize().padding(horizontal = 9.dp), contentAlignment = Alignment.Center) {
                        Text(
                            display,
                            color = if (on) textColor else textSubColor,
                            fontSize = 9.sp,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * index is zero-based and shown as index + 1; the first three ranks get distinct colours.
 */
@Composable
fun RankItem(index: Int, vod: Vod, onClick: () -> Unit) {
     FocusableBox(onClick, modifier = Modifier.fillMaxWidth().height(64.dp), shape = RoundedCornerShape(10.dp), 1.02f, focusBg = surfaceHi) { _ ->
         Row(
             Modifier.fillMaxSize().padding(horizontal = 12.dp),
             verticalAlignment = Alignment.CenterVertically,
         ) {
             // Rank 1 uses dangerColor, ranks 2 and 3 use accentColor, and every later rank uses
             // mutedColor.
             val rankColor = when (index) {
                 0 -> dangerColor
                 1, 2 -> accentColor
                 else -> mutedColor
             }
             Text((index + 1).toString(), color = rankColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(30.dp))
             Box(Modifier.width(34.dp).height(48.dp).clip(RoundedCornerShape(4.dp)).background(surfaceColor)) {
                // contentDescription is null because the title text beside the image already names
                // the item.
                AsyncImage(AppConfig.imageUrl(vod.pic), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, which pushes the remarks text
            // to the far right of the row.
            Column(Modifier.weight(1f)) {
                 Text(
                     vod.name,
                     color = textColor,
                     fontSize = 13.sp,
                     maxLines = 1,
                     overflow = TextOverflow.Ellipsis,
                 )
                 // Blank fields are dropped before joining, so year blank, area "A" and type "B"
                 // give "A · B". If all three are blank the line is empty but still takes its
                 // place.
                 Text(
                     listOf(vod.year, vod.area, vod.typeName).filter { it.isNotBlank() }.joinToString(" · "),
                     color = mutedColor,
                     fontSize = 10.sp,
                     maxLines = 1,
                 )
            }
            if (vod.remarks.isNotBlank()) Text(vod.remarks, color = accentColor, fontSize = 10.sp)
        }
    }
}

@Composable
fun TvKeypad(onKey: (String) -> Unit, onDelete: () -> Unit, onClear: () -> Unit, onSearch: () -> Unit) {
    // Four rows of three keys: digits 1 to 9, then clear, 0 and delete. Each key's label is also
    // the value it dispatches.
    val k = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("清空","0","删除"))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        k.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "清空" and "删除" count as special: they get smaller text and the surfaceHi focus
                // colour instead of primaryColor.
                row.forEach { key ->
                    val special = key == "清空" || key == "删除"
                    // Clicks are dispatched by label: the two special keys call onClear and
                    // onDelete, and every digit is passed to onKey as its one-character string.
                    FocusableBox(
                        onClick = { when (key) { "清空" -> onClear(); "删除" -> onDelete(); else -> onKey(key) } },
                        modifier = Modifier.width(62.dp).height(46.dp),
                        shape = RoundedCornerShape(8.dp), 1.06f,
                        base = surfaceColor,
                        focusBg = if (special) surfaceHi else primaryColor,
                    ) { _ ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(key, color = textColor, fontSize = if (special) 12.sp else 16.sp, fontWeight = if (special) FontWeight.Normal else FontWeight.Medium)
                        }
                    }
                }
            }
        }
        // 202dp is three 62dp keys plus two 8dp gaps, so the search button spans exactly the width
        // of the grid above it.
        FocusableBox(
            onClick = onSearch, modifier = Modifier.width(202.dp).height(46.dp),
            shape = RoundedCornerShape(8.dp), 1.04f, base = primaryColor, focusBg = primaryColor,
        ) { _ ->
           Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                 // softWrap false with maxLines 1 keeps the icon and label together on one line
                 // inside the 46dp-high button.
                 Text("🔍 搜索", color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, softWrap = false)
             }
        }
    }
}

/**
 * The focus-aware base of every control: grows by [scale] and switches from [base] to [focusBg]
 * with a [border] while focused, clicks on touch or D-pad centre, and hands the focused flag to its
 * content.
 */
@Composable
fun FocusableBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
    scale: Float = 1.05f,
    border: Color = primaryColor,
    base: Color = surfaceColor,
    focusBg: Color = surfaceHi,
    content: @Composable (Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .scale(if (focused) scale else 1f)
            .clip(shape)
            .background(if (focused) focusBg else base)
            .border(if (focused) 2.dp else 0.dp, if (focused) border else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content(focused) }
}

@Composable
fun Chip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FocusableBox(onClick, modifier.height(34.dp), RoundedCornerShape(17.dp), 1.05f,
        base = if (selected) primaryColor else surfaceColor, focusBg = if (selected) primaryColor else surfaceHi) { focused ->
        Text(text, Modifier.padding(horizontal = 14.dp), color = if (selected || focused) textColor else textSubColor,
            fontSize = 13.sp, maxLines = 1, softWrap = false)
    }
}

@Composable
fun VSpacer(dp: Int) = Spacer(Modifier.height(dp.dp))

@Composable
fun SectionHeader(title: String, action: String = "") {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(width = 3.dp, height = 14.dp).background(primaryColor, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(8.dp))
        Text(title, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        if (action.isNotBlank()) Text(action, color = mutedColor, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
fun LoadingView(text: String = "加载中…") {
    Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), color = primaryColor, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = mutedColor, fontSize = 13.sp)
    }
}

@Composable
fun EmptyView(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(hint, color = mutedColor, fontSize = 12.sp)
    }
}

/** A wide card: the poster filling it, with the title and remarks on a bottom scrim. */
@Composable
fun HeroCard(vod: Vod, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FocusableBox(onClick, modifier.height(160.dp), RoundedCornerShape(12.dp), 1.03f) { _ ->
        Box(Modifier.fillMaxSize()) {
            AsyncImage(AppConfig.imageUrl(vod.pic), vod.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxWidth().height(64.dp).align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))))
            Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                Text(vod.name, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (vod.remarks.isNotBlank()) Text(vod.remarks, color = textSubColor, fontSize = 11.sp)
            }
        }
    }
}

/** A TV sidebar entry: the label, highlighted while its screen is shown; focus reports hover. */
@Composable
fun NavItemSimple(
    label: String,
    highlighted: Boolean,
    focusModifier: Modifier = Modifier,
    onHover: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    FocusableBox(onClick, focusModifier.fillMaxWidth().height(40.dp).onFocusChanged { onHover(it.isFocused) },
        RoundedCornerShape(10.dp), 1.03f, base = if (highlighted) primaryColor.copy(alpha = 0.22f) else Color.Transparent) { focused ->
        Text(label, Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = if (highlighted || focused) textColor else mutedColor,
            fontSize = 15.sp, maxLines = 1)
    }
}

/** A TV list row: an icon, a title with a subtitle below, selected or not. */
@Composable
fun TvRow(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    FocusableBox(onClick, modifier.fillMaxWidth().height(56.dp).onFocusChanged { if (it.isFocused) onFocus() },
        RoundedCornerShape(12.dp), 1.03f, base = if (selected) surfaceHi else Color.Transparent) { _ ->
        Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = textColor, fontSize = 15.sp, maxLines = 1)
                Text(subtitle, color = mutedColor, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Offers the update: version and changelog, then 立即更新 (with progress while downloading) or 稍后. */
@Composable
fun UpdateDialog(info: UpdateInfo, downloading: Boolean, progress: Int, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = { if (!info.mustUpdate && !downloading) onDismiss() }) {
        Column(Modifier.fillMaxWidth().background(surfaceColor, RoundedCornerShape(12.dp)).padding(20.dp)) {
            Text("发现新版本 ${info.latestName}", color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(info.changelog.ifBlank { "体验更好的新版本" }, color = textSubColor, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Chip(if (downloading) "下载中 $progress%" else "立即更新", true, onClick = { if (!downloading) onUpdate() })
                if (!info.mustUpdate) Chip("稍后", false, onClick = onDismiss)
            }
        }
    }
}
