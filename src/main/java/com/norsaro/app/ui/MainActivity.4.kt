/*
 * Renders the TV shell: a sidebar of category entries with a server-status light on the left, and
 * a content pane on the right that swaps whole screens. The screen shown depends first on
 * nav.current and, while that is Home or Category, on the local hovered key that sidebar focus and
 * clicks update. All data and callbacks arrive as parameters, and the function reads shared
 * singletons such as SourceManager, ServerHealth, FavoriteStore, HistoryStore and MemoryCache
 * while composing. Two focus requesters keep focus reachable: homeFocus takes initial focus on the
 * first category, and navFocus takes it back when left is pressed in the content pane.
 */
package com.norsaro.app.ui

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.R
import com.norsaro.app.data.cache.MemoryCache
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.report.ServerHealth
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.player.PlayerActivity
import com.norsaro.app.ui.screen.CateEntry
import com.norsaro.app.ui.screen.LiveHolder
import com.norsaro.app.ui.screen.LiveScreen
import com.norsaro.app.ui.screen.VodDetailScreen
import kotlinx.coroutines.launch

/**
 * TV layout: a sidebar on the left and, on the right, the screen picked by the
 * navigation state (or by the sidebar entry while on the home screen).
 */
@Composable
private fun TvLayout(
    nav: NavState,
    zone: Zone, status: String, homeList: List<Vod>, homeLoading: Boolean,
    homeCates: List<CateEntry>, pendingCateId: String, onPendingCate: (String) -> Unit,
    tabIndex: Int, onTabChange: (Int) -> Unit,
    searchResults: List<Vod>, searchLoading: Boolean,
    detailVod: Vod?, detailLoading: Boolean, detailMsg: String,
    deviceId: String,
    testing: Boolean, testMsg: String,
    onZoneChange: (Zone) -> Unit,
    onSearch: (String) -> Unit,
    onCategory: (String) -> Unit,
    onRunTest: () -> Unit,
    onPlay: (Vod, Int, Int) -> Unit,
    onClearCache: () -> Unit,
) {
    // Holds the key of the sidebar entry that last took focus or a click, in the form
    // "cate:<typeId>". It starts as "home", which matches none of the named branches below, so the
    // Home screen first shows TvHomeScreen. It is remembered only while TvLayout stays in the
    // composition.
    var hovered by remember { mutableStateOf("home") }
    // 首页焦点兜底：确保一开机焦点不落空，遥控确定/方向才有目标
    val homeFocus = remember { FocusRequester() }
    // Runs once, on first composition. Only the first category item carries homeFocus, so while
    // homeCates is empty no node holds it and requestFocus throws. runCatching drops that case,
    // and the Unit key means the request is not repeated later.
    LaunchedEffect(Unit) { runCatching { homeFocus.requestFocus() } }
    // True only on a detail page. It hides the sidebar so the detail screen gets the full width.
    val isDetail = nav.current is Screen.Detail
    // 顶栏导航焦点：右侧内容按左键时用它接住焦点，避免焦点落空导致无法返回侧栏
    val navFocus = remember { FocusRequester() }
    Box(modifier = Modifier.fillMaxSize().background(roomAmbientBrush())) {
        Row(modifier = Modifier.fillMaxSize()) {
        // Once the exit animation ends, the column carrying navFocus leaves the composition. The
        // left-key handler below then has no target, and its runCatching absorbs the failure.
        AnimatedVisibility(
            visible = !isDetail,
            enter = fadeIn() + expandHorizontally(),
            exit = fadeOut() + shrinkHorizontally(),
        ) {
            // TV 版：竖向侧边栏 208dp
            Column(
                modifier = Modifier
                    .width(208.dp)
                    .fillMaxHeight()
                    .sidebarGlass()
                    .padding(horizontal = 12.dp, vertical = 20.dp)
                    .focusRequester(navFocus),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // 侧栏顶部品牌标
                Row(modifier = Modifier.padding(start = 14.dp, top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The logo is decorative, so contentDescription is null and accessibility
                    // services skip it.
                    Image(
                        painter = androidx.compose.ui.res.painterResource(R.drawable.logo_qm_ui),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                    )
                    Spacer(Modifier.width(11.dp))
                    Column {
                        Text("视界", color = TextColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
                        Spacer(Modifier.height(1.dp))
                        Text("电视版", color = MutedColor.copy(alpha = 0.75f), fontSize = 10.sp, letterSpacing = 1.6.sp)
                    }
                }
                Spacer(Modifier.height(18.dp))
                // 分类项独立滚动
                val sideListState = androidx.compose.foundation.lazy.rememberLazyListState()
                // derivedStateOf reduces the scroll index to a boolean, so readers recompose only
                // when the list reaches or leaves the top, not on every scrolled item.
                val atTop by remember {
                    derivedStateOf { sideListState.firstVisibleItemIndex == 0 }
                }
                // The hint appears whenever the first visible index is above 0, for example after
                // scrolling so that item 3 is at the top.
                if (!atTop) Text("▲ 上方还有", modifier = Modifier.padding(start = 16.dp, bottom = 4.dp), color = MutedColor.copy(alpha = 0.55f), fontSize = 10.sp)
                // focusGroup makes the category items one group for directional focus search, and
                // weight lets the list take the height left over between the brand row and the
                // status row.
                LazyColumn(
                    modifier = Modifier.weight(1f).focusGroup(),
                    state = sideListState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // 侧栏分类项：获得焦点即切换内容区，第一项承接开机焦点
                    itemsIndexed(homeCates) { index, entry ->
                        val key = "cate:" + entry.typeId
                        // An item is highlighted by either of two rules: it holds the hovered key,
                        // or it is the pending category set by a click. If "2" was clicked and
                        // focus then moved to "5", both entries show TextColor.
                        val selected = hovered == key || pendingCateId == entry.typeId
                        Text(
                            entry.name,
                            color = if (selected) TextColor else MutedColor,
                            maxLines = 1,
                            modifier = Modifier
                                .then(if (index == 0) Modifier.focusRequester(homeFocus) else Modifier)
                                .onFocusChanged { if (it.isFocused) hovered = key }
                                .clickable {
                                    // Setting hovered here as well as in onFocusChanged keeps the
                                    // content pane in step even when a click arrives without a
                                    // focus change.
                                    hovered = key
                                    onPendingCate(entry.typeId)
                                    // Resetting to Home drops any stacked screens, so the content
                                    // pane returns to the hovered-key branches.
                                    nav.resetTo(Screen.Home)
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                }
                // 服务器状态指示灯（左下）
                val __st = ServerHealth.status
                // Maps the shared health status to the dot colour. Any status other than OK, SLOW
                // and DOWN gets MutedColor.
                val __c = when (__st) { ServerHealth.Status.OK -> SuccessColor; ServerHealth.Status.SLOW -> AccentColor; ServerHealth.Status.DOWN -> DangerColor; else -> MutedColor }
                Row(modifier = Modifier.padding(start = 16.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).background(__c, RoundedCornerShape(50)))
                    Spacer(Modifier.width(7.dp))
                    // The label turns DangerColor only for DOWN. For SLOW the dot is AccentColor
                    // but the text stays muted.
                    Text(__st.label, color = if (__st == ServerHealth.Status.DOWN) DangerColor else MutedColor, fontSize = 10.sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                }
            }
        }
        // 内容区：遥控左键把焦点交回侧栏
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusGroup()
                .focusProperties { left = navFocus }
                .onPreviewKeyEvent { ev ->
                    if (ev.nativeKeyEvent.action == KeyEvent.ACTION_DOWN && ev.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // onPreviewKeyEvent runs before the child screens see the key, so a left
                        // press anywhere in the pane goes straight to the sidebar column. The
                        // focusProperties rule above covers the same exit when the move comes
                        // through normal focus search.
                        runCatching { navFocus.requestFocus() }
                        // The key-down is reported as handled even when requestFocus failed, so no
                        // child screen receives a left key down.
                        true
                    } else false
                }
        ) {
            // Captured in a local so the smart cast to Screen.Detail holds for cur.vod in the
            // branch below.
            val cur = nav.current
            when (cur) {
                is Screen.Home -> { if (hovered.startsWith("cate:")) {
                    // 侧栏选中分类时内容区显示该分类全页，找不到该分类则显示首页
                    val cid = hovered.removePrefix("cate:")
                    // If the hovered category is no longer in homeCates, this branch falls back to
                    // TvHomeScreen instead of opening the category.
                    val entry = homeCates.firstOrNull { it.typeId == cid }
                    if (entry != null) {
                        // Only the zone's first provider is used. When the zone has none, null is
                        // passed to the screen.
                        val prov = SourceManager.providers(zone).firstOrNull()
                        com.norsaro.app.ui.screen.TvCategoryScreen(
                            prov, entry.name, entry.typeId, false,
                            onOpenDetail = { nav.push(Screen.Detail(it)) }, onBack = { nav.resetTo(Screen.Home) }
                        )
                    } else {
                        // The tab list is fixed to the single entry "精选". The search action pushes
                        // Screen.Search, and a chosen item pushes its detail page.
                        com.norsaro.app.ui.screen.TvHomeScreen(
                            homeList, homeLoading, status, tabIndex, onTabChange,
                            { nav.push(Screen.Search) },
                            { nav.push(Screen.Detail(it)) },
                            listOf("精选")
                        )
                    }
                } else if (hovered == "profile") {
                    // The favourite and history counts are read during composition, so the numbers
                    // shown change only when this branch recomposes.
                    com.norsaro.app.ui.screen.ProfileScreen(
                        deviceId, FavoriteStore.count(), HistoryStore.count(),
                        { nav.resetTo(Screen.Home) }, { nav.push(Screen.History) }, { nav.push(Screen.Settings) },
                        onRunTest, testing, testMsg
                    )
                } else if (hovered == "history") {
                    com.norsaro.app.ui.screen.HistoryScreen(homeList, { nav.resetTo(Screen.Home) }, { nav.push(Screen.Detail(it)) })
                } else if (hovered == "rank") {
                    com.norsaro.app.ui.screen.RankScreen(homeList, { nav.resetTo(Screen.Home) }, { nav.push(Screen.Detail(it)) })
                } else if (hovered == "live") {
                    // The context and scope belong to this branch, so a reload launched from
                    // LiveScreen is cancelled when the pane switches away.
                    val ctx0 = androidx.compose.ui.platform.LocalContext.current
                    val scope0 = rememberCoroutineScope()
                    // Loads each time this branch enters the composition. The refresh callback
                    // below calls the same loader with force = false on the branch scope.
                    LaunchedEffect(Unit) { LiveHolder.load(SourceManager.liveUrls()) }
                    // Choosing a channel starts PlayerActivity with the channel url and the title
                    // "直播 · " followed by the channel name.
                    LiveScreen(
                        { nav.resetTo(Screen.Home) },
                        { scope0.launch { LiveHolder.load(SourceManager.liveUrls(), force = false) } },
                        { ch -> PlayerActivity.start(ctx0, ch.url, null, "", "直播 · ${ch.name}") }
                    )
                } else if (hovered == "search") {
                    // Shows the same screen as Screen.Search, except that back resets to Home
                    // instead of popping.
                    com.norsaro.app.ui.screen.TvSearchScreen(searchResults, searchLoading, SourceManager.providers(zone).firstOrNull(),
                        onSearch, { nav.push(Screen.Detail(it)) }, { nav.resetTo(Screen.Home) })
                } else com.norsaro.app.ui.screen.TvHomeScreen(
                    homeList, homeLoading, status, tabIndex, onTabChange,
                    { nav.push(Screen.Search) },
                    { nav.push(Screen.Detail(it)) },
                    listOf("精选")
                ) }
                is Screen.Category -> {
                    // The sidebar key wins over pendingCateId here. pendingCateId is used only
                    // when hovered is not a category key.
                    if (hovered.startsWith("cate:")) {
                        // 顶层分类：按侧栏当前选中的分类渲染
                        val cid2 = hovered.removePrefix("cate:")
                        // Unlike the Home branch, a missing entry does not fall back to another
                        // screen. cid2 is still passed on, and the title becomes "全部".
                        val entry2 = homeCates.firstOrNull { it.typeId == cid2 }
                        val prov2 = SourceManager.providers(zone).firstOrNull()
                        // Back pops the stack here, whereas the Home-branch category screen resets
                        // to Home.
                        com.norsaro.app.ui.screen.TvCategoryScreen(
                            prov2, entry2?.name ?: "全部", cid2, false,
                            onOpenDetail = { nav.push(Screen.Detail(it)) }, onBack = { nav.pop() }
                        )
                    } else {
                        // The fourth positional argument is left out here, so the screen's default
                        // value for it applies.
                        com.norsaro.app.ui.screen.TvCategoryScreen(
                            SourceManager.providers(zone).firstOrNull(), "全部", pendingCateId,
                            onOpenDetail = { nav.push(Screen.Detail(it)) }, onBack = { nav.pop() }
                        )
                    }
                }
                is Screen.Search -> com.norsaro.app.ui.screen.TvSearchScreen(searchResults, searchLoading, SourceManager.providers(zone).firstOrNull(),
                    onSearch, { nav.push(Screen.Detail(it)) }, { nav.pop() })
                is Screen.Rank -> com.norsaro.app.ui.screen.RankScreen(homeList, { nav.pop() }, { nav.push(Screen.Detail(it)) })
                is Screen.Live -> {
                    val ctx0 = androidx.compose.ui.platform.LocalContext.current
                    val scope0 = rememberCoroutineScope()
                    // Follows the same loading path as the hovered "live" branch. Only the back
                    // action differs: it pops the stack instead of resetting to Home.
                    LaunchedEffect(Unit) { LiveHolder.load(SourceManager.liveUrls()) }
                    LiveScreen(
                        { nav.pop() },
                        { scope0.launch { LiveHolder.load(SourceManager.liveUrls(), force = false) } },
                        { ch -> PlayerActivity.start(ctx0, ch.url, null, "", "直播 · ${ch.name}") }
                    )
                }
                is Screen.History -> com.norsaro.app.ui.screen.HistoryScreen(homeList, { nav.pop() }, { nav.push(Screen.Detail(it)) })
                is Screen.Profile -> com.norsaro.app.ui.screen.ProfileScreen(
                    deviceId, FavoriteStore.count(), HistoryStore.count(),
                    { nav.pop() }, { nav.push(Screen.History) }, { nav.push(Screen.Settings) },
                    onRunTest, testing, testMsg
                )
                is Screen.Settings -> com.norsaro.app.ui.screen.SettingsScreen(
                    { nav.pop() },
                    onClearCache,
                    MemoryCache.stats()
                )
                is Screen.Detail -> VodDetailScreen(
                    cur.vod, detailVod ?: cur.vod,
                    detailLoading, detailMsg,
                    homeList.filter { it.key != cur.vod.key }.take(12),
                    { nav.pop() },
                    { line, idx -> onPlay(cur.vod, line, idx) },
                    { nav.push(Screen.Detail(it)) }
                )
                else -> {}
            }
        }
        } // Row
    } // Box
}
