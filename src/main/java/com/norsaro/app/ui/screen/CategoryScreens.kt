/*
 * Renders the channel browsing screens for phone and TV, both driven by a shared CateState built
 * in rememberCateState. That state loads the category tree and the first page of vods when the
 * provider or initial category changes, and reloads page one when the top or sub category index
 * changes. Each screen keeps its own area and year indexes and derives its visible list by running
 * applyLocalFilter over the loaded rawList, so changing a filter never fetches anything. The TV
 * screen also appends further pages when its grid is scrolled to the last item.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.ui.PosterCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.SourceProvider
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.EmptyView
import com.norsaro.app.ui.FilterRow
import com.norsaro.app.ui.LoadingView
import com.norsaro.app.ui.MiniFilterRow
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.textColor

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Index 0 means no area filter; applyLocalFilter reads the label at the chosen index, so
 * reordering these tabs changes which label each stored index matches.
 */
private val areaTabs = listOf("全部", "大陆", "美国", "韩国", "日本", "泰国", "台湾")
/**
 * Index 0 means no year filter and "更早" takes a range branch; every other label must equal a vod's
 * year string exactly.
 */
private val yearTabs = listOf("全部", "2026", "2025", "2024", "2023", "更早")

/** 地区 / 年份 本地筛选 */
private fun applyLocalFilter(list: List<Vod>, area: Int, year: Int): List<Vod> {
    // Filters apply only to pages already loaded, so the count shown is of filtered loaded items,
    // not of the whole category.
    var out = list
    if (area > 0) {
        val a = areaTabs[area]
        // Substring match, so an area field naming several regions passes for any of them.
        out = out.filter { it.area.contains(a) }
    }
    if (year > 0) {
        val y = yearTabs[year]
        // Compares strings, which orders correctly for four-digit years: "2019" < "2023" is kept,
        // "2023" is not, and a blank year is dropped before comparing.
        out = if (y == "更早") out.filter { it.year.isNotBlank() && it.year < "2023" }
        else out.filter { it.year == y }
    }
    return out
}

/** 频道页状态：类别树 + 当前分类 + vods 列表 */
@Composable
private fun rememberCateState(provider: SourceProvider?, initialTopId: String = ""): CateState {
    // Remembered without keys, so a provider change reuses this instance and the effects below
    // reset its fields.
    val s = remember { CateState() }

    // 切源 / 首次进入：拉取类别树，并冷加载一页 vods
    LaunchedEffect(provider, initialTopId) {
        // With no provider there is nothing to load, so loading is cleared and the screen shows
        // its empty view rather than a spinner.
        if (provider == null) { s.loading = false; return@LaunchedEffect }
        s.loading = true
        // A failing categories() call is swallowed and treated as an empty tree.
        val cs = runCatching { provider.categories() }.getOrNull() ?: emptyList()
        ensureActive()
        // A new tree starts at its top level, so old indexes never point into it.
        s.cates = cs; s.topIndex = 0; s.subIndex = 0
        // 带了 initialTopId 时，把 topIndex 直接定位过去
        if (initialTopId.isNotBlank()) {
            val tops = cs.filter { it.isTop }
            val idx = tops.indexOfFirst { it.id == initialTopId }
            // topIndex is 1-based into the top-level categories with 0 meaning all; a match at
            // tops[2] gives topIndex 3, and the sub selection resets.
            if (idx >= 0) { s.topIndex = idx + 1; s.subIndex = 0 }
        }
        // s.activeId is read only after topIndex may have been repositioned above; a failed fetch
        // counts as an empty page, and a cancelled effect writes nothing.
        val raw = runCatching { provider.category(s.activeId, 1) }.getOrNull() ?: emptyList()
        ensureActive()
        // Paging continues only if page 1 returned items.
        s.rawList = raw; s.list = s.rawList; s.page = 1; s.hasMore = s.rawList.isNotEmpty()
        s.loading = false
    }

    // 切分类（一级/二级）→ 重拉第一页（首次进入也会触发一次，但 LaunchedEffect 上面已首拉过；这里跳过第一次以避免双发）
    var skippedFirst by remember { mutableStateOf(false) }
    LaunchedEffect(s.topIndex, s.subIndex, provider) {
        if (provider == null) return@LaunchedEffect
        // On its first run this effect does nothing, since the effect above has already fetched
        // page 1 for the same indexes; only later index changes refetch here.
        if (!skippedFirst) { skippedFirst = true; return@LaunchedEffect }
        // Clearing both lists first keeps the previous category's items from showing while page 1
        // loads.
        s.loading = true; s.rawList = emptyList(); s.list = emptyList()
        s.page = 1; s.hasMore = true
        val raw = runCatching { provider.category(s.activeId, page = 1) }.getOrNull() ?: emptyList()
        ensureActive()
        s.rawList = raw; s.list = s.rawList; s.hasMore = s.rawList.isNotEmpty()
        s.loading = false
    }

    return s
}

/** 手机频道页：一级 / 二级分类 + 筛选 + 网格 */
@Composable
fun PhoneCategoryScreen(
    provider: SourceProvider?,
    initialCate: String,
    onOpenDetail: (Vod) -> Unit,
    onBack: () -> Unit,
) {
    // The category chosen on the home screen is the one the page opens on.
    val s = rememberCateState(provider, initialCate)
    var area by remember { mutableStateOf(0) }
    var year by remember { mutableStateOf(0) }
    // Keyed on the rawList reference, so a new page or category list recomputes the filter while
    // plain recompositions reuse it.
    val list = remember(area, year, s.rawList) { applyLocalFilter(s.rawList, area, year) }

    // The whole page scrolls as one column, which is why the grid further down needs a fixed
    // height.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← 返回", false, onClick = onBack); Spacer(Modifier.width(14.dp))
            Text("频道", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Text(if (s.loading) "加载中…" else "共 ${list.size} 部", color = mutedColor, fontSize = 11.sp)
        }
        VSpacer(14)

        // 一级 + 二级（手机横向滚动）
        val tops = s.tops
        // Once a top category is chosen, the top row is replaced by a back chip plus that
        // category's sub categories.
        if (s.topIndex != 0 && tops.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Chip("← ${s.currentTop?.name ?: "全部"}", false, onClick = { s.topIndex = 0; s.subIndex = 0 })
                Spacer(Modifier.width(10.dp))
                val subs = s.subs
                // "全部" is prepended, so chip i is subs[i - 1] and sets subIndex to i; subIndex 0
                // means the whole top category.
                val names = if (subs.isEmpty()) emptyList() else listOf("全部") + subs.map { it.name }
                if (names.isEmpty()) Text("（该分类下无子类）", color = mutedColor, fontSize = 11.sp)
                else LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(names.size) { i ->
                        val label = names[i]
                        val sel = if (label == "全部") s.subIndex == 0 else s.subIndex == i
                        Chip(label, sel, onClick = { s.subIndex = if (label == "全部") 0 else i })
                    }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("类型", modifier = Modifier.width(44.dp), color = mutedColor, fontSize = 11.sp)
                val names = listOf("全部") + tops.map { it.name }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(names.size) { i ->
                        val label = names[i]
                        val sel = if (label == "全部") s.topIndex == 0 else s.topIndex == i
                        // Picking a top resets subIndex so a stale sub position is never applied
                        // to another top's subs.
                        Chip(label, sel, onClick = { s.topIndex = if (label == "全部") 0 else i; s.subIndex = 0 })
                    }
                }
            }
        }
        VSpacer(8)
        FilterRow("地区", areaTabs, area) { area = it }
        VSpacer(8)
        FilterRow("年份", yearTabs, year) { year = it }
        VSpacer(16)

        // The grid height is estimated from the item count because a lazy grid cannot take
        // unbounded height inside the scrolling column: 14 items give (2 + 1) * 175 = 525dp, and
        // 70 items give 2100, capped to 2000dp.
        when {
            s.loading -> LoadingView("加载中…")
            list.isEmpty() -> EmptyView("该筛选下暂无内容", "换个条件试试")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(92.dp),
                modifier = Modifier.fillMaxWidth().height(((list.size / 6 + 1) * 175).coerceAtMost(2000).dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) { items(list, key = { it.id }) { v -> PosterCard(v, onClick = { onOpenDetail(v) }) } }
        }
        VSpacer(20)
    }
}

/**
 * TV 频道页：左一级分类栏 + 右二级子分类 + 筛选 + 内容网格，下滑到底自动加载下一页。
 *
 * [showTree] = false 时隐藏左侧一级分类栏，只展示内容。
 * [initialTopId] 非空时打开页面时自动定位到该一级分类。
 */
@Composable
fun TvCategoryScreen(
    provider: SourceProvider?,
    initialCate: String,
    /** 非空时定位到该一级分类；"" 表示不指定 */
    initialTopId: String = "",
    /** false = 不显示左侧一级分类栏 */
    showTree: Boolean = true,
    onOpenDetail: (Vod) -> Unit, onBack: () -> Unit,
) {
    // Passing initialTopId lets the shared state position topIndex as soon as categories load.
    val s = rememberCateState(provider, initialTopId)
    var area by remember { mutableStateOf(0) }; var year by remember { mutableStateOf(0) }
    val list = remember(area, year, s.rawList) { applyLocalFilter(s.rawList, area, year) }
    // cates 拉到后，按 initialTopId 定位一次一级分类
    val cates = s.cates
    // Reruns when cates arrive; it acts only with the tree hidden, and skips the write if topIndex
    // already points at the requested category.
    LaunchedEffect(initialTopId, cates, showTree) {
        if (showTree || initialTopId.isBlank() || s.cates.isEmpty()) return@LaunchedEffect
        val tops = s.tops
        val idx = tops.indexOfFirst { it.id == initialTopId }
        if (idx >= 0 && s.topIndex != idx + 1) { s.topIndex = idx + 1; s.subIndex = 0 }
    }

    Row(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // 已选一级分类时隐藏左侧一级分类栏；一级视角（topIndex=0）下保留完整左栏。
        val atSubLevel = s.topIndex > 0 && s.currentTop != null
        // The left tree appears only at the top level; after a choice, the back chip in the right
        // column is the way back.
        if (showTree && !atSubLevel) {
            Column(Modifier.width(150.dp).fillMaxHeight().background(surfaceColor, RoundedCornerShape(10.dp)).padding(10.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Chip("←", false, onClick = onBack); Spacer(Modifier.width(8.dp))
                    Text("分类", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                VSpacer(10)
                val names = listOf("全部") + s.tops.map { it.name }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    names.forEachIndexed { i, label ->
                        Chip(label, s.topIndex == i, Modifier.fillMaxWidth(), { s.topIndex = i; s.subIndex = 0 })
                        VSpacer(6)
                    }
                }
            }
            Spacer(Modifier.width(18.dp))
        }
        Column(Modifier.fillMaxSize()) {
            // 二级子分类行
            // 不管 showTree 与否，只要选了一级都要显示二级；showTree=false 时顶部显示一级分类名作标题
            if (atSubLevel) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (showTree) {
                        // With the tree shown the name doubles as a back chip; with it hidden the
                        // name is a plain title and there is no way back to the top level here.
                        Chip("← ${s.currentTop?.name ?: ""}", false, onClick = { s.topIndex = 0; s.subIndex = 0 })
                        Spacer(Modifier.width(12.dp))
                    } else {
                        Text(s.currentTop?.name ?: "", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(14.dp))
                    }
                    val subs = s.subs
                    if (subs.isEmpty()) Text("（该分类下无子类）", color = mutedColor, fontSize = 12.sp)
                    else {
                        val names = listOf("全部") + subs.map { it.name }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(names.size) { i -> val label = names[i]; Chip(label, if (label == "全部") s.subIndex == 0 else s.subIndex == i, onClick = { s.subIndex = if (label == "全部") 0 else i }) }
                        }
                    }
                }
                VSpacer(8)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                MiniFilterRow("地区", areaTabs, area, Modifier.weight(1f)) { area = it }
                MiniFilterRow("年份", yearTabs, year, Modifier.weight(1f)) { year = it }
            }
            VSpacer(10)
            // 右侧窗口标题：取当前选中的二级分类名，否则取一级分类名
            val title = when {
                // subIndex is 1-based into subs, so subIndex 2 titles the header with subs[1]; an
                // out-of-range index falls back to "全部".
                s.subIndex > 0 -> s.subs.getOrNull(s.subIndex - 1)?.name ?: "全部"
                s.topIndex > 0 -> s.currentTop?.name ?: "全部"
                else -> "全部"
            }
            // hasMore stays true until a page comes back empty, so the hint shows even when the
            // last real page has been loaded.
            SectionHeader(title, "已加载 ${list.size} 部" + if (s.hasMore) "（继续下滑加载更多）" else "")
            VSpacer(8)
            when {
                s.loading -> LoadingView("加载中…")
                list.isEmpty() -> EmptyView("该筛选下暂无内容", "换个条件试试")
                else -> {
                    // The grid state lives only in the non-empty branch, so passing through
                    // loading or empty discards the scroll position.
                    val gridState = rememberLazyGridState()
                    // 滚到末尾时加载下一页
                    LaunchedEffect(gridState, provider, s.activeId) {
                        // Emits the last visible index with the total count and the loaded count,
                        // and only when one of them changes, so a page that the filter empties
                        // still leads on to the next; the collector restarts when the grid state,
                        // provider or activeId changes.
                        snapshotFlow {
                            val info = gridState.layoutInfo
                            Triple(info.visibleItemsInfo.lastOrNull()?.index ?: -1, info.totalItemsCount, s.rawList.size)
                        }.collect { (last, total) ->
                            if (provider == null || !s.hasMore || s.loadingMore || s.loading) return@collect
                            // Loads only at the very end: with 30 items, last visible index 29
                            // triggers page 2, index 28 does not.
                            if (total == 0 || last < total - 1) return@collect
                            // Launched separately so collection keeps running during the fetch;
                            // the loadingMore and loading checks above stop a second request while
                            // one is in flight.
                            launch {
                                s.loadingMore = true
                                val next = s.page + 1
                                val more = runCatching { provider.category(s.activeId, next) }.getOrNull() ?: emptyList()
                                // An empty or failed page ends paging, unless the grid left and
                                // cancelled the fetch; a non-empty one is appended as a new list,
                                // which changes the rawList reference and refreshes the filtered
                                // list.
                                if (more.isEmpty()) { if (isActive) s.hasMore = false }
                                else { s.rawList = s.rawList + more; s.list = s.rawList; s.page = next }
                                s.loadingMore = false
                            }
                        }
                    }

                    Column(Modifier.fillMaxSize()) {
                        // weight(1f) gives the grid the remaining height so the status row below
                        // stays on screen.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(116.dp),
                            modifier = Modifier.weight(1f),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) { items(list, key = { it.id }) { v -> PosterCard(v, onClick = { onOpenDetail(v) }) } }
                        // 底部加载状态条
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
                        ) {
                            // loadingMore is checked first, so the in-flight message wins over the
                            // hint while a page is fetching.
                            Text(
                                when {
                                    s.loadingMore -> "正在加载更多…"
                                    s.hasMore -> "继续下滑加载更多"
                                    else -> "已经到底了"
                                },
                                color = mutedColor, fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
