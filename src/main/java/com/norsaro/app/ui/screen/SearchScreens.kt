/*
 * Builds the phone and TV search screens in Compose; the caller owns the actual search, so each
 * screen collects a keyword, passes it to onSearch, and renders whatever results and loading flag
 * it is given back. The phone screen uses a system text field with a result grid. The TV screen
 * puts its top bar, a display-only input box, an on-screen key grid and the hot words or results
 * into one LazyColumn, so the whole page scrolls as one. The TV screen also keeps its own paging
 * state and asks the provider for further pages as the list nears its end, and it derives fallback
 * hot words from the first video source. The key, chip and card composables all wrap FocusableBox
 * with different focus scales and colors.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.data.source.SourceProvider
import com.norsaro.app.ui.accentColor
import com.norsaro.app.ui.borderColor
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.dangerColor
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.LoadingView
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primaryColor
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.surfaceHi
import com.norsaro.app.ui.textColor
import com.norsaro.app.ui.textSubColor
import com.norsaro.app.ui.VSpacer
import kotlinx.coroutines.launch

// 热搜预设词
internal val hotWords = listOf(
    "庆余年", "狂飙", "繁花", "与凤行", "墨雨云间",
    "长相思", "狐妖小红娘", "大奉打更人", "唐探1900", "哪咒",
)

/**
 * Only one body is shown, chosen in this order: loading wins, an empty result list shows history
 * and hot words, and any results show the grid. Because an empty list is the idle state, a search
 * that finds nothing looks the same as not having searched.
 */
@Composable
fun PhoneSearchScreen(results: List<Vod>, loading: Boolean, onSearch: (String) -> Unit, onOpenDetail: (Vod) -> Unit, onBack: () -> Unit) {
    // Held with remember rather than rememberSaveable, so the typed query resets when the screen
    // leaves composition or the activity is recreated.
    val keyword = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← 返回", selected = false, onClick = onBack)
            Spacer(Modifier.width(10.dp))
            // Both the IME search action and the search chip ignore blank or whitespace-only
            // input, so the text field never sends a blank query to onSearch.
            OutlinedTextField(
                value = keyword.value, onValueChange = { keyword.value = it },
                modifier = Modifier.width(320.dp), singleLine = true,
                placeholder = { Text("输入片名搜索", color = mutedColor, fontSize = 14.sp) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { if (keyword.value.isNotBlank()) onSearch(keyword.value) }),
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(focusedTextColor = textColor, unfocusedTextColor = textColor, focusedContainerColor = surfaceColor, unfocusedContainerColor = surfaceColor, focusedIndicatorColor = primaryColor, unfocusedIndicatorColor = Color(0x22FFFFFF))
            )
            Spacer(Modifier.width(10.dp))
            Chip("搜索", selected = true, onClick = { if (keyword.value.isNotBlank()) onSearch(keyword.value) })
        }
        VSpacer(18)
        when {
            loading -> LoadingView("搜索中…")
            results.isEmpty() -> {
                // 搜索历史（有记录时显示）
                if (SearchHistory.items.isNotEmpty()) {
                    SectionHeader("搜索历史")
                    VSpacer(10)
                    // chunked(6) puts six history chips on each row; for example, 14 entries
                    // become rows of 6, 6 and 2. Tapping a chip fills the field and searches in
                    // one step, so the field always shows what was searched.
                    SearchHistory.items.chunked(6).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { s -> Chip(s, selected = false, onClick = { keyword.value = s; onSearch(s) }) }
                        }
                        VSpacer(8)
                    }
                    VSpacer(12)
                }
                SectionHeader("热搜榜", "实时更新")
                VSpacer(10)
                hotWords.forEachIndexed { idx, w ->
                    FocusableBox(onClick = { keyword.value = w; onSearch(w) }, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp), scale = 1.01f, base = surfaceHi) { _ ->
                        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Ranks are shown 1-based. Indexes 0 to 2, shown as 1 to 3, get
                            // dangerColor and the rest get mutedColor.
                            Text("${idx + 1}", color = if (idx < 3) dangerColor else mutedColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(26.dp))
                            Text(w, color = textColor, fontSize = 13.sp)
                        }
                    }
                }
            }
            else -> {
                SectionHeader("搜索结果", "共 ${results.size} 部")
                VSpacer(10)
                // Adaptive(92.dp) fits as many columns of at least 92dp as the width allows. About
                // 360dp of width with 10dp spacing gives (360+10)/(92+10) ≈ 3.6, so 3 columns.
                // Keys come from Vod.key (site and id), which the merged results keep unique, as lazy
                // grids reject duplicate keys.
                LazyVerticalGrid(GridCells.Adaptive(92.dp), Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(results, key = { it.key }) { v -> SearchResultCard(v) { onOpenDetail(v) } }
                }
            }
        }
    }
}

/**
 * 电视端搜索页：屏幕键盘 + 热词 + 结果列表，整屏滚动。
 */
@Composable
fun TvSearchScreen(
    results: List<Vod>,
    loading: Boolean,
    provider: SourceProvider? = null,
    onSearch: (String) -> Unit,
    onOpenDetail: (Vod) -> Unit,
    onBack: () -> Unit,
) {
    // input is what the on-screen keys edit, while keyword is the last submitted query that paging
    // searches with. Editing input after a search therefore does not change which query later
    // pages belong to.
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // 累积加载状态
    val allResults = remember { mutableStateOf<List<Vod>>(emptyList()) }
    // Counts the pages already merged into allResults. The caller's results count as page 1, so
    // the first extra request asks for page 2.
    val page = remember { mutableStateOf(1) }
    val keyword = remember { mutableStateOf("") }
    val loadingMore = remember { mutableStateOf(false) }
    // Turns false once a page request returns nothing or throws, which ends paging until new
    // results arrive.
    val hasMore = remember { mutableStateOf(true) }
    // Starts visible and is hidden the first time non-empty results arrive; nothing in this screen
    // sets it back to true.
    val keyboardShown = remember { mutableStateOf(true) }

    // autoWords 热词，由 LaunchedEffect 异步填入，首帧为空列表
    val autoWords = remember { mutableStateOf<List<String>>(emptyList()) }

    // Runs each time the caller passes a new results list. It replaces the accumulated list
    // instead of appending, restarts paging at page 1, and allows paging only when that first page
    // had items.
    LaunchedEffect(results) {
        allResults.value = results
        page.value = 1
        hasMore.value = results.isNotEmpty()
        if (results.isNotEmpty()) keyboardShown.value = false
    }
    // Keyed on the provider and the submitted keyword, so a new search restarts the collector. Any
    // page load launched below is a child of this effect and is cancelled along with it.
    LaunchedEffect(listState, provider, keyword.value) {
        // 滚动接近底部时加载下一页
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            // The list counts as near the end when the last visible index is within the final
            // three. With 20 items, this turns true once index 17 is visible. snapshotFlow emits
            // only when this boolean changes, so each approach to the end triggers a single check.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
        }.collect { nearEnd ->
            val p = provider ?: return@collect
            // Stops a second load from overlapping a running one, and stops paging when no keyword
            // has been submitted.
            if (!nearEnd || loadingMore.value || !hasMore.value || keyword.value.isBlank()) return@collect
            loadingMore.value = true
            // The request runs in a child coroutine so collection keeps watching scroll.
            // Meanwhile, only loadingMore prevents another request from starting.
            launch {
                // A thrown error and an empty page are handled the same way: both end paging.
                val next = runCatching { p.search(keyword.value, page.value + 1) }.getOrNull().orEmpty()
                if (next.isEmpty()) {
                    hasMore.value = false
                } else {
                    // Assigns a new list instead of mutating the old one, so the state change is
                    // observed.
                    allResults.value = allResults.value + next
                    page.value = page.value + 1
                }
                loadingMore.value = false
            }
        }
    }

    // 未配置热词时，从首个视频源的分类首页取片名作为热词，失败为空
    LaunchedEffect(Unit) {
        // Configured hot words take priority, so the auto list is fetched only when none are set,
        // and only once on first composition.
        if (SourceManager.hotWords.isNotEmpty()) return@LaunchedEffect
        autoWords.value = runCatching {
            // Reads page 1 of the first VIDEO provider's category listing, with an empty category
            // argument. A missing provider yields null, which becomes an empty list.
            val p = SourceManager.providers(Zone.VIDEO).firstOrNull() ?: return@runCatching null
            // Names are trimmed, blanks are dropped and duplicates are removed before at most 14
            // are kept. For example, 20 names with 3 blank and 2 repeated leave 15, then 14.
            p.category("", 1).map { it.name.trim() }.filter { it.isNotBlank() }.distinct().take(14)
        }.getOrNull() ?: emptyList()
    }

    // 屏幕键盘：三行字母 + 两行数字
    val row1 = "abcdefghi".toList()
    val row2 = "jklmnopqr".toList()
    val row3 = "stuvwxyz".toList()
    val numRow1 = listOf("1","2","3","4","5")
    val numRow2 = listOf("6","7","8","9","0")
    val keyH = 34.dp
    val keyW = 38.dp
    val gap = 5.dp

    // 整屏滚动：顶栏、输入框、键盘与热词/结果同在一个 LazyColumn
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        state = listState,
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Each section is its own LazyColumn item, so the header and keyboard scroll off like any
        // other row once the list moves down.
        item {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Chip("← 返回", selected = false, onClick = onBack)
                    Spacer(Modifier.width(12.dp))
                    Text("搜索", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                VSpacer(12)
            }
        }
        item {
            Column {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(10.dp)).background(surfaceColor).padding(horizontal = 16.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The box only displays input. Input changes only through the on-screen
                        // keys, the clear and backspace keys, and hot-word chips.
                        val text = input.value
                        Text(text.ifEmpty { "输入关键词" }, color = if (text.isEmpty()) mutedColor else textColor, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.width(10.dp))
                    // The label changes while loading, but the key stays clickable. Blank input
                    // does nothing. A valid press records keyword before calling onSearch, so
                    // paging uses the same query.
                    TvFuncKey(if (loading) "搜索中…" else "搜索", 72.dp, 48.dp) {
                        if (input.value.isNotBlank()) {
                            keyword.value = input.value
                            onSearch(input.value)
                        }
                    }
                }
                VSpacer(12)
            }
        }
        // The keyboard item is removed entirely once results arrive, and a 12dp spacer item takes
        // its place.
        if (keyboardShown.value) item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    // Letter and digit keys both append with +=; digits are already strings and
                    // letters are Chars, and both end up in input.
                    row1.forEach { c -> TvKey(c.toString(), keyW, keyH) { input.value += c } }
                    numRow1.forEach { n -> TvKey(n, keyW, keyH) { input.value += n } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    row2.forEach { c -> TvKey(c.toString(), keyW, keyH) { input.value += c } }
                    numRow2.forEach { n -> TvKey(n, keyW, keyH) { input.value += n } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    row3.forEach { c -> TvKey(c.toString(), keyW, keyH) { input.value += c } }
                    TvFuncKey("清空", keyW * 2, keyH) { input.value = "" }
                    // dropLast(1) on an empty string returns an empty string, so backspace at zero
                    // length leaves input empty.
                    TvFuncKey("退格", keyW * 2, keyH) { input.value = input.value.dropLast(1) }
                }
                VSpacer(12)
            }
        }
        // 键盘收起时留出间距
        if (!keyboardShown.value) item { VSpacer(12) }
        when {
            // Uses the same precedence as the phone screen: loading first, then empty results as
            // the idle state, then the result list.
            loading -> item { LoadingView("搜索中…") }
            results.isEmpty() -> item {
                // Uses the first non-empty source among the configured words, the derived
                // autoWords, and the built-in hotWords. autoWords starts empty, so the configured
                // or built-in words show until the fetch completes.
                val words = SourceManager.hotWords.ifEmpty { autoWords.value.ifEmpty { hotWords } }
                Column {
                    SectionHeader("热门搜索")
                    VSpacer(10)
                    words.chunked(6).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { w ->
                                HotWordChip(w) {
                                    // Picking a hot word sets input and keyword and searches in
                                    // one step, the same as pressing the search key.
                                    input.value = w
                                    keyword.value = w
                                    onSearch(w)
                                }
                            }
                        }
                        VSpacer(8)
                    }
                }
            }
            else -> {
                item {
                    Column {
                        SectionHeader("搜索结果", "共 ${allResults.value.size} 部")
                        VSpacer(10)
                    }
                }
                // The loaded pages (allResults) are added as LazyColumn items keyed by Vod.key.
                items(allResults.value, key = { it.key }) { v -> SearchResultCard(v) { onOpenDetail(v) } }
            }
        }
    }
}

/** 单个横排按键：圆角，焦点主色 + 1.12 放大。 */
@Composable
internal fun TvKey(label: String, width: Dp, height: Dp, onClick: () -> Unit) {
    // Passes a 1.12 focus scale, primaryColor, Color.Transparent and surfaceHi positionally to
    // FocusableBox. The focused flag switches the label to white semibold.
    FocusableBox(onClick, Modifier.width(width).height(height), RoundedCornerShape(8.dp), 1.12f, primaryColor, Color.Transparent, surfaceHi) { focused ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (focused) Color.White else textColor.copy(alpha = 0.85f),
                fontSize = 16.sp,
                fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/** 功能键：半透明底色，与字母键区别。 */
@Composable
internal fun TvFuncKey(label: String, width: Dp, height: Dp, onClick: () -> Unit) {
    // Same pattern as TvKey, but with a smaller 1.08 scale and surfaceColor at 60% alpha. Width is
    // passed in, so clear and backspace are 76dp, two letter widths.
    FocusableBox(onClick, Modifier.width(width).height(height), RoundedCornerShape(8.dp), 1.08f, primaryColor, surfaceColor.copy(alpha = 0.6f), surfaceHi) { focused ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(label, color = if (focused) Color.White else textSubColor, fontSize = 12.sp)
        }
    }
}

/** 热词胶囊：单行显示，过长省略。 */
@Composable
internal fun HotWordChip(word: String, onClick: () -> Unit) {
    // Height is fixed at 34dp and width follows the text plus 14dp of padding on each side. Long
    // words are cut to one line with an ellipsis.
    FocusableBox(onClick, Modifier.height(34.dp), RoundedCornerShape(8.dp), 1.04f, primaryColor, surfaceColor, surfaceHi) { focused ->
        Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            Text(word, color = if (focused) Color.White else textSubColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 搜索结果卡片：横版紧凑（封面在左 + 文字在右）。 */
@Composable
internal fun SearchResultCard(vod: Vod, onClick: () -> Unit) {
    // Fixed at 74dp tall and filling the width of its cell. The focused flag drives both the
    // gradient's end color and the trailing arrow.
    FocusableBox(onClick, Modifier.fillMaxWidth().height(74.dp), RoundedCornerShape(8.dp), 1.01f, primaryColor, surfaceColor, surfaceHi) { focused ->
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // 左侧封面
            Box(
                modifier = Modifier.width(52.dp).fillMaxHeight().clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp)).background(surfaceHi),
                contentAlignment = Alignment.TopStart,
            ) {
                // The cover is cropped to fill the 52dp column. A box drawn over it has three
                // gradient stops: the first two are transparent, then the right edge fades into
                // surfaceHi when focused and surfaceColor otherwise.
                AsyncImage(
                    model = AppConfig.imageUrl(vod.pic), contentDescription = vod.name,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                )
                // 侧边渐变遮罩：左透明 → 右背景色
                Box(modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(listOf(
                        Color.Transparent, Color.Transparent,
                        if (focused) surfaceHi else surfaceColor
                    ))
                ))
            }
            Spacer(Modifier.width(12.dp))
            // 右侧内容
            Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp), verticalArrangement = Arrangement.Center) {
                Text(vod.name, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                VSpacer(4)
                // 元数据行：类型 · 地区 · 年份 · 状态
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (vod.typeName.isNotBlank()) Text(vod.typeName, color = primaryColor, fontSize = 10.sp)
                    if (vod.area.isNotBlank()) { Text("·", color = borderColor, fontSize = 10.sp); Text(vod.area, color = mutedColor, fontSize = 10.sp) }
                    // Each metadata field shows only when non-blank, and the year is also hidden
                    // when it is "0". Area, year and remarks each get a dot separator before them.
                    if (vod.year.isNotBlank() && vod.year != "0") { Text("·", color = borderColor, fontSize = 10.sp); Text(vod.year, color = mutedColor, fontSize = 10.sp) }
                    if (vod.remarks.isNotBlank()) { Text("·", color = borderColor, fontSize = 10.sp); Text(vod.remarks, color = accentColor, fontSize = 10.sp, maxLines = 1) }
                }
            }
            // 右侧箭头 — 焦点高亮
            if (focused) Text("›", color = primaryColor, fontSize = 20.sp, modifier = Modifier.padding(end = 14.dp)) else Spacer(Modifier.width(14.dp))
        }
    }
}

/** 小型文字标签。 */
@Composable
private fun MetaTag(text: String, color: Color) {
    // One color argument drives both parts: the background uses it at 16% alpha behind 11sp text
    // in the full color.
    Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(color.copy(alpha = 0.16f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}
