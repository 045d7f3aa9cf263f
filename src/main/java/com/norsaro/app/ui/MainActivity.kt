/*
 * Starts the app's Compose UI inside a dark Material 3 theme and passes the root composable a flag
 * saying whether the device is a TV.
 */
package com.norsaro.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import com.norsaro.app.core.DeviceType
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.norsaro.app.core.AppConfig
import com.norsaro.app.core.AuthManager
import com.norsaro.app.core.AuthState
import com.norsaro.app.core.DeviceId
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.remote.RemoteConfigManager
import com.norsaro.app.data.repo.DataSourceFactory
import com.norsaro.app.data.report.Heartbeat
import com.norsaro.app.data.report.ServerHealth
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.data.update.UpdateChecker
import com.norsaro.app.data.update.UpdateInfo
import com.norsaro.app.ui.screen.CateEntry
import com.norsaro.app.ui.screen.SplashAdOverlay
import com.norsaro.app.ui.screen.TvCategoryScreen
import com.norsaro.app.ui.screen.TvHomeScreen
import com.norsaro.app.ui.screen.TvSearchScreen
import com.norsaro.app.ui.screen.defaultCates
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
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
import androidx.compose.runtime.derivedStateOf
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
import com.norsaro.app.player.PlayerActivity
import com.norsaro.app.ui.screen.LiveHolder
import com.norsaro.app.ui.screen.LiveScreen
import com.norsaro.app.ui.screen.VodDetailScreen
import com.norsaro.app.ui.screen.PhoneCategoryScreen
import com.norsaro.app.ui.screen.PhoneHomeScreen
import com.norsaro.app.ui.screen.PhoneSearchScreen
import com.norsaro.app.ui.screen.ProfileScreen
import com.norsaro.app.ui.screen.RankScreen
import com.norsaro.app.ui.screen.HistoryScreen
import com.norsaro.app.ui.screen.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked once per onCreate, outside setContent, so recompositions reuse this value
        // instead of repeating the check.
        val isTv = DeviceType.isTv(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = primaryColor,
                background = bgColor,
                surface = surfaceColor,
            )) {
                NorsaroRoot(isTv)
            }
        }
    }
}

/*
 * Builds the app's root Compose screen. It keeps all UI state as remembered values and runs
 * startup effects for remote config, the update check and splash-ad polling. It then passes that
 * state and its callbacks to either TvLayout or PhoneLayout. A zone change reloads sources and
 * home recommendations, and the increment of loadedCates at the end of that reload restarts the
 * category effect, so categories come from the freshly loaded providers. Entering a Detail screen
 * shows the cached Vod at once and fetches full detail only when it has no lines. Search, play,
 * update and test work launch on the composition's scope, so they are cancelled when the root
 * leaves composition.
 */
private var selfTested = false

@Composable
fun NorsaroRoot(isTv: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val nav = remember { NavState() }

    var recs by remember { mutableStateOf<List<Vod>>(emptyList()) }
    var recLoading by remember { mutableStateOf(true) }
    var sourcesText by remember { mutableStateOf("加载中…") }
    val currentZoneState = remember { mutableStateOf(Zone.VIDEO) }
    var currentZone by currentZoneState
    var curCateIdx by remember { mutableStateOf(0) }
    var categories by remember { mutableStateOf(defaultCates) }
    var loadedCates by remember { mutableStateOf(0) }  // 首页加载完成计数，变化时重拉分类
    var pendingCateId by remember { mutableStateOf("") }

    // ───── 切换分区时，按该分区的 providers 重新拉一级分类（仅 Top）─────
    // 依赖 loadedCates：片源加载完成后递增，分类随之重拉
    LaunchedEffect(currentZone, loadedCates) {
        // Only the zone's first provider is asked for categories. If there is none, or
        // categories() throws, the result becomes an empty list and defaultCates is used. For
        // example, top entries A and B give [A, B], and items with no isTop entries also fall back
        // to defaultCates.
        val first = SourceManager.providers(currentZone).firstOrNull()
        val items = runCatching { first?.categories() }.getOrNull().orEmpty()
        val top = items.filter { it.isTop }
        categories = if (top.isNotEmpty()) top.map { CateEntry(it.name, it.id) } else defaultCates
    }

    val detailState = remember { mutableStateOf<Vod?>(null) }
    var detail by detailState
    var detailLoading by remember { mutableStateOf(false) }
    val detailMsgState = remember { mutableStateOf("") }
    var detailMsg by detailMsgState

    val searchResultsState = remember { mutableStateOf<List<Vod>>(emptyList()) }
    var searchResults by searchResultsState
    val searchLoadingState = remember { mutableStateOf(false) }
    var searchLoading by searchLoadingState
    var categorySeed by remember { mutableStateOf("全部") }

    val testRunningState = remember { mutableStateOf(false) }
    var testRunning by testRunningState
    val testSummaryState = remember { mutableStateOf("") }
    var testSummary by testSummaryState
    // The device id is read once and kept for the life of this composition.
    val deviceId = remember { DeviceId.get(ctx) }

    // 版本更新：启动即查；hasUpdate 时弹窗
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    val updateDownloadingState = remember { mutableStateOf(false) }
    var updateDownloading by updateDownloadingState
    val updateProgressState = remember { mutableStateOf(0) }
    var updateProgress by updateProgressState
    var serverAnnounce by remember { mutableStateOf("") }   // 服务端下发公告（远程配置）

    LaunchedEffect(Unit) {
        // Auth state is reset to a fresh AuthState before any remote call.
        AuthManager.update(AuthState())
        val server = AppConfig.serverRoot
        // 拉远程配置：公告 + 广告开关
        if (server.isNotBlank()) {
            // Remote config is fetched only when serverRoot is not blank. Otherwise serverAnnounce
            // stays at its initial value and adMode keeps its current value.
            RemoteConfigManager.refresh(server, AppConfig.serverToken)
            serverAnnounce = RemoteConfigManager.announce()
            // 广告模式按远程开关 "ad" 覆盖
            AppConfig.adMode = RemoteConfigManager.switch("ad", AppConfig.adMode)
        }
        // The update check runs even when the server is blank. The dialog appears only when info
        // is non-null and hasUpdate is true.
        val info = UpdateChecker.check(server)
        if (info?.hasUpdate == true) update = info
    }

    // 分区变化时加载片源（先 VIDEO，再当前分区）与首页推荐
    LaunchedEffect(currentZone) {
        // The VIDEO zone is loaded first on every zone change. Only the current zone's report
        // feeds sourcesText.
        recLoading = true
        SourceManager.load(ctx, Zone.VIDEO)
        val rep = SourceManager.load(ctx, currentZone)
        sourcesText = rep.summary()
        // Both starters are wrapped in runCatching so that a failure here does not stop
        // recommendations from loading. They are called again on every zone change.
        runCatching { Heartbeat.start(ctx, currentZone) }   // 后台心跳，上报远程
        runCatching { ServerHealth.start() }   // 播放服务端探活
        val source = DataSourceFactory.create(currentZone)
        // If home() throws, recs becomes an empty list rather than ending the effect.
        recs = runCatching { source.home() }.getOrNull().orEmpty()
        // recLoading is cleared before loadedCates is incremented, so the category reload starts
        // only after the providers are loaded.
        recLoading = false
        // 触发分类重拉
        loadedCates++
    }

    // 进详情页：即刻用缓存详情渲染；仅首次进入（无 lines）才重拉补多集。
    LaunchedEffect(nav.current) {
        // This effect reruns on every push and pop. Screens other than Detail leave detail as it
        // is.
        val scr = nav.current
        if (scr is Screen.Detail) {
            detail = scr.vod
            detailMsg = ""
            // A Vod with no lines triggers a detail fetch, and if that fetch fails, detail falls
            // back to the passed Vod. A Vod that already has lines renders with no fetch.
            if (scr.vod.lines.isEmpty()) {
                detailLoading = true
                detail = runCatching { DataSourceFactory.create(scr.vod.zone).detail(scr.vod) }
                    .getOrNull() ?: scr.vod
                detailLoading = false
            }
        }
    }

    // Back is intercepted only while more than one screen is stacked. At the root screen, the
    // system back action goes ahead.
    BackHandler(nav.stack.size > 1) { nav.pop() }

    // 播放（TV 与手机布局共用）
    val doPlay: (Vod, Int, Int) -> Unit = { vod, line, ep ->
        scope.launch { doPlay(vod, line, ep, ctx, detailMsgState, detailState, currentZoneState) }
    }
    // The dialog stays while update is non-null, and dismissing it clears update.
    update?.let { info ->
        UpdateDialog(
            info = info,
            downloading = updateDownloading,
            progress = updateProgress,
            onUpdate = {
                if (info.url.isBlank()) {
                    Toast.makeText(ctx, "服务端未配置下载地址", Toast.LENGTH_SHORT).show()
                } else {
                    // Progress and downloading state come back through the two setters, which
                    // drive the dialog.
                    scope.launch { downloadAndInstall(ctx, info, updateDownloadingState, updateProgressState) }
                }
            },
            onDismiss = { update = null },
        )
    }

    // 开屏广告：有激活广告就挂；无广告自动不显示。
    // 片源配置异步加载，轮询约 6s 等广告配置就绪。
    var adReady by remember { mutableStateOf(false) }
    // Polls up to 20 times at 300 ms intervals, about 6 s in all. It stops at the first check
    // where ads are enabled and the splash ad is enabled with a non-blank image. If that never
    // happens, no overlay is shown.
    LaunchedEffect(Unit) {
        repeat(20) {
            delay(300)
            val ads = SourceManager.ads
            if (ads.enabled && ads.splash.enabled && ads.splash.image.isNotBlank()) { adReady = true; return@LaunchedEffect }
        }
    }
    if (adReady) {
        val ads = SourceManager.ads
        // The overlay's callback clears adReady, which removes the overlay from composition.
        SplashAdOverlay(ads) { adReady = false }
    }

    // Arguments are positional, so their order must match TvLayout's parameters. Only the TV
    // layout receives pendingCateId and curCateIdx.
    if (isTv) {
        TvLayout(
            nav,
            currentZone,
            sourcesText,
            recs,
            recLoading,
            categories,
            pendingCateId,
            { pendingCateId = it },
            curCateIdx,
            { curCateIdx = it },
            searchResults,
            searchLoading,
            detail,
            detailLoading,
            detailMsg,
            deviceId,
            testRunning,
            testSummary,
            { currentZone = it },
            { kw: String ->
                // SearchOnlyCoroutine streams the results in as each site answers and records the
                // keyword in the search history.
                scope.launch { SearchOnlyCoroutine(kw, searchLoadingState, currentZoneState, searchResultsState)(this) }
            },
            { name: String ->
                categorySeed = name
                // The name is stored in categorySeed before Category is pushed.
                nav.push(Screen.Category)
            },
            {
                // The running flag and summary are set right away, before the coroutine starts.
                // SelfTestCoroutine then reports the result and clears the flag through the states.
                testRunning = true
                testSummary = "运行中…"
                scope.launch { SelfTestCoroutine(ctx, testSummaryState, testRunningState)(this) }
            },
            doPlay,
            ClearMemoryCache,
        )
    } else {
        // The phone layout receives categorySeed in place of the TV layout's category index and
        // pending-id state.
        PhoneLayout(
            nav,
            currentZone,
            sourcesText,
            recs,
            recLoading,
            categories,
            searchResults,
            searchLoading,
            detail,
            detailLoading,
            detailMsg,
            deviceId,
            categorySeed,
            testRunning,
            testSummary,
            { kw: String ->
                scope.launch { SearchCoroutine(kw, searchLoadingState, currentZoneState, searchResultsState)(this) }
            },
            { name: String ->
                categorySeed = name
                nav.push(Screen.Category)
            },
            {
                testRunning = true
                testSummary = "运行中…"
                scope.launch { SelfTestCoroutine(ctx, testSummaryState, testRunningState)(this) }
            },
            doPlay,
            ClearMemoryCache,
        )
    }
}

/*
 * Thin private helpers that get or set the value of a Compose MutableState cell passed in by the
 * caller. None of them keeps state of its own; each call goes straight to the given cell, so
 * callers must pass the exact cell they mean to observe or change.
 */
// Accessors that read and write the Compose state cells used by the root screen.

private fun readVods(state: MutableState<List<Vod>>): List<Vod> = state.value

/**
 * Reading value inside composition subscribes the reading scope, so a later write to this cell
 * recomposes that scope.
 */
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    // Assigning value marks the cell changed through the snapshot system, which tells every scope
    // that read it.
    state.value = value
}

private fun readTextA(state: MutableState<String>): String = state.value

private fun readZone(state: MutableState<Zone>): Zone = state.value

private fun readIndexA(state: MutableState<Int>): Int = state.value

/**
 * No range check is made here; any Int, negative included, is stored as given, so index limits are
 * the caller's job.
 */
private fun writeIndexA(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readCateEntries(state: MutableState<List<CateEntry>>): List<CateEntry> = state.value

private fun readIndexB(state: MutableState<Int>): Int = state.value

private fun writeIndexB(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readTextB(state: MutableState<String>): String = state.value

private fun readVod(state: MutableState<Vod>): Vod = state.value

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextC(state: MutableState<String>): String = state.value

private fun readVodsB(state: MutableState<List<Vod>>): List<Vod> = state.value

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextD(state: MutableState<String>): String = state.value

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextE(state: MutableState<String>): String = state.value

/**
 * Like the other getters, this returns the value of the current snapshot.
 */
private fun readUpdateInfo(state: MutableState<UpdateInfo>): UpdateInfo = state.value

private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIndexC(state: MutableState<Int>): Int = state.value

private fun writeIndexC(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readTextF(state: MutableState<String>): String = state.value

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setters exist only for Boolean and Int cells; this file offers no way to write the list, text,
 * Zone, Vod or UpdateInfo cells.
 */
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Renders the TV shell: a sidebar of category entries with a server-status light on the left, and
 * a content pane on the right that swaps whole screens. The screen shown depends first on
 * nav.current and, while that is Home or Category, on the local hovered key that sidebar focus and
 * clicks update. All data and callbacks arrive as parameters, and the function reads shared
 * singletons such as SourceManager, ServerHealth, FavoriteStore, HistoryStore and MemoryCache
 * while composing. Two focus requesters keep focus reachable: homeFocus takes initial focus on the
 * first sidebar entry, and navFocus takes it back when left is pressed in the content pane.
 */
/**
 * TV layout: a sidebar on the left and, on the right, the screen picked by the
 * navigation state (or by the sidebar entry while on the home screen).
 */
@Composable
internal fun TvLayout(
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
    val hoveredNav = remember { mutableStateOf("home") }
    var hovered by hoveredNav
    // 首页焦点兜底：确保一开机焦点不落空，遥控确定/方向才有目标
    val homeFocus = remember { FocusRequester() }
    // Runs once, on first composition. The 首页 entry carries homeFocus; while no node holds it yet,
    // requestFocus throws. runCatching drops that case, and the Unit key means the request is not
    // repeated later.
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
                        painter = painterResource(R.drawable.logo_qm_ui),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                    )
                    Spacer(Modifier.width(11.dp))
                    Column {
                        Text("视界", color = textColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
                        Spacer(Modifier.height(1.dp))
                        Text("电视版", color = mutedColor.copy(alpha = 0.75f), fontSize = 10.sp, letterSpacing = 1.6.sp)
                    }
                }
                Spacer(Modifier.height(18.dp))
                // 分类项独立滚动
                val sideListState = rememberLazyListState()
                // derivedStateOf reduces the scroll index to a boolean, so readers recompose only
                // when the list reaches or leaves the top, not on every scrolled item.
                val atTop by remember {
                    derivedStateOf { sideListState.firstVisibleItemIndex == 0 }
                }
                // The hint appears whenever the first visible index is above 0, for example after
                // scrolling so that item 3 is at the top.
                if (!atTop) Text("▲ 上方还有", modifier = Modifier.padding(start = 16.dp, bottom = 4.dp), color = mutedColor.copy(alpha = 0.55f), fontSize = 10.sp)
                // focusGroup makes the category items one group for directional focus search, and
                // weight lets the list take the height left over between the brand row and the
                // status row.
                LazyColumn(
                    modifier = Modifier.weight(1f).focusGroup(),
                    state = sideListState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // 侧栏入口：首页承接开机焦点，其后直播、排行、历史、我的、搜索
                    item { HomeNavItem(nav, homeFocus, hoveredNav)(this) }
                    item { LiveNavItem(nav, hoveredNav)(this) }
                    item { RankNavItem(nav, hoveredNav)(this) }
                    item { HistoryNavItem(nav, hoveredNav)(this) }
                    item { ProfileNavItem(nav, hoveredNav) }
                    item { SearchNavItem(nav, hoveredNav) }
                    // 侧栏分类项：获得焦点即切换内容区
                    itemsIndexed(homeCates) { index, entry ->
                        val key = "cate:" + entry.typeId
                        // An item is highlighted by either of two rules: it holds the hovered key,
                        // or it is the pending category set by a click. If "2" was clicked and
                        // focus then moved to "5", both entries show textColor.
                        val selected = hovered == key || pendingCateId == entry.typeId
                        Text(
                            entry.name,
                            color = if (selected) textColor else mutedColor,
                            maxLines = 1,
                            modifier = Modifier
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
                val healthStatus = ServerHealth.status
                // Maps the shared health status to the dot colour. Any status other than OK, SLOW
                // and DOWN gets mutedColor.
                val healthColor = when (healthStatus) { ServerHealth.Status.OK -> successColor; ServerHealth.Status.SLOW -> accentColor; ServerHealth.Status.DOWN -> dangerColor; else -> mutedColor }
                Row(modifier = Modifier.padding(start = 16.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).background(healthColor, RoundedCornerShape(50)))
                    Spacer(Modifier.width(7.dp))
                    // The label turns dangerColor only for DOWN. For SLOW the dot is accentColor
                    // but the text stays muted.
                    Text(healthStatus.label, color = if (healthStatus == ServerHealth.Status.DOWN) dangerColor else mutedColor, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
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
                        TvCategoryScreen(
                            prov, entry.name, entry.typeId, false,
                            onOpenDetail = { nav.push(Screen.Detail(it)) }, onBack = { nav.resetTo(Screen.Home) }
                        )
                    } else {
                        // The tab list is fixed to the single entry "精选". The search action pushes
                        // Screen.Search, and a chosen item pushes its detail page.
                        TvHomeScreen(
                            homeList, homeLoading, status, tabIndex, onTabChange,
                            { nav.push(Screen.Search) },
                            { nav.push(Screen.Detail(it)) },
                            listOf("精选")
                        )
                    }
                } else if (hovered == "profile") {
                    // The favourite and history counts are read during composition, so the numbers
                    // shown change only when this branch recomposes.
                    ProfileScreen(
                        deviceId, FavoriteStore.count(), HistoryStore.count(),
                        { nav.resetTo(Screen.Home) }, { nav.push(Screen.History) }, { nav.push(Screen.Settings) },
                        onRunTest, testing, testMsg
                    )
                } else if (hovered == "history") {
                    HistoryScreen(homeList, { nav.resetTo(Screen.Home) }, { nav.push(Screen.Detail(it)) })
                } else if (hovered == "rank") {
                    RankScreen(homeList, { nav.resetTo(Screen.Home) }, { nav.push(Screen.Detail(it)) })
                } else if (hovered == "live") {
                    // The context and scope belong to this branch, so a reload launched from
                    // LiveScreen is cancelled when the pane switches away.
                    val context = LocalContext.current
                    val scope = rememberCoroutineScope()
                    // Loads each time this branch enters the composition. The refresh callback
                    // below reloads through reloadLiveUrls, which forces a fresh fetch.
                    LaunchedEffect(Unit) { LiveHolder.load(SourceManager.liveUrls()) }
                    // Choosing a channel starts PlayerActivity with the channel url and the title
                    // "直播 · " followed by the channel name.
                    LiveScreen(
                        { nav.resetTo(Screen.Home) },
                        { scope.launch { reloadLiveUrls() } },
                        { ch -> PlayerActivity.start(context, ch.url, null, "", "直播 · ${ch.name}") }
                    )
                } else if (hovered == "search") {
                    // Shows the same screen as Screen.Search, except that back resets to Home
                    // instead of popping.
                    TvSearchScreen(searchResults, searchLoading, SourceManager.providers(zone).firstOrNull(),
                        onSearch, { nav.push(Screen.Detail(it)) }, { nav.resetTo(Screen.Home) })
                } else TvHomeScreen(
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
                        val cid = hovered.removePrefix("cate:")
                        // Unlike the Home branch, a missing entry does not fall back to another
                        // screen. cid is still passed on, and the title becomes "全部".
                        val entry = homeCates.firstOrNull { it.typeId == cid }
                        val prov = SourceManager.providers(zone).firstOrNull()
                        // Back pops the stack here, whereas the Home-branch category screen resets
                        // to Home.
                        TvCategoryScreen(
                            prov, entry?.name ?: "全部", cid, false,
                            onOpenDetail = { nav.push(Screen.Detail(it)) }, onBack = { nav.pop() }
                        )
                    } else {
                        // The fourth positional argument is left out here, so the screen's default
                        // value for it applies.
                        TvCategoryScreen(
                            SourceManager.providers(zone).firstOrNull(), "全部", pendingCateId,
                            onOpenDetail = { nav.push(Screen.Detail(it)) }, onBack = { nav.pop() }
                        )
                    }
                }
                is Screen.Search -> TvSearchScreen(searchResults, searchLoading, SourceManager.providers(zone).firstOrNull(),
                    onSearch, { nav.push(Screen.Detail(it)) }, { nav.pop() })
                is Screen.Rank -> RankScreen(homeList, { nav.pop() }, { nav.push(Screen.Detail(it)) })
                is Screen.Live -> {
                    val context = LocalContext.current
                    val scope = rememberCoroutineScope()
                    // Follows the same loading path as the hovered "live" branch. Only the back
                    // action differs: it pops the stack instead of resetting to Home.
                    LaunchedEffect(Unit) { LiveHolder.load(SourceManager.liveUrls()) }
                    LiveScreen(
                        { nav.pop() },
                        { scope.launch { reloadLiveUrls() } },
                        { ch -> PlayerActivity.start(context, ch.url, null, "", "直播 · ${ch.name}") }
                    )
                }
                is Screen.History -> HistoryScreen(homeList, { nav.pop() }, { nav.push(Screen.Detail(it)) })
                is Screen.Profile -> ProfileScreen(
                    deviceId, FavoriteStore.count(), HistoryStore.count(),
                    { nav.pop() }, { nav.push(Screen.History) }, { nav.push(Screen.Settings) },
                    onRunTest, testing, testMsg
                )
                is Screen.Settings -> SettingsScreen(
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

/*
 * Chooses which phone screen to draw from the top of a NavState back stack and feeds it data
 * loaded elsewhere, such as the home list, search results and the loaded detail. Forward actions
 * push a new Screen value onto that state, and back actions pop it. Some branches read shared
 * singletons directly instead of taking parameters: SourceManager, FavoriteStore, HistoryStore and
 * MemoryCache. Both the History and Rank screens are fed the same homeList.
 */
// Phone layout: routes the current navigation screen to its screen composable.
@Composable
internal fun PhoneLayout(
    state: NavState, zone: Zone, status: String,
    homeList: List<Vod>, homeLoading: Boolean, homeCates: List<CateEntry>,
    searchResults: List<Vod>, searchLoading: Boolean,
    detailVod: Vod?, detailLoading: Boolean, detailMsg: String,
    deviceId: String, categorySeed: String,
    testing: Boolean, testMsg: String,
    onSearch: (String) -> Unit,
    onCategory: (String) -> Unit,
    onRunTest: () -> Unit,
    onPlay: (Vod, Int, Int) -> Unit,
    onClearCache: () -> Unit
) {
    // The Box paints bgColor behind every branch, so a screen that draws nothing still shows the
    // background.
    Box(modifier = Modifier.fillMaxSize().background(bgColor), contentAlignment = Alignment.TopStart) {
        // Binding the current screen to a name lets the Detail branch read the vod it carries. Any
        // Screen type not matched here falls to the empty else branch and renders only the
        // background.
        when (val screen = state.current) {
            is Screen.Home -> PhoneHomeScreen(
                homeList, homeLoading, status,
                onSearch = { state.push(Screen.Search) },
                onCategory = onCategory,
                onOpenDetail = { state.push(Screen.Detail(it)) },
                onProfile = { state.push(Screen.Profile) },
                onLive = { state.push(Screen.Live) },
                cates = homeCates
            )
            is Screen.Search -> PhoneSearchScreen(
                searchResults, searchLoading,
                onSearch = onSearch,
                onOpenDetail = { state.push(Screen.Detail(it)) },
                onBack = { state.pop() }
            )
            is Screen.Category -> PhoneCategoryScreen(
                SourceManager.providers(zone).firstOrNull(), categorySeed,
                onOpenDetail = { state.push(Screen.Detail(it)) }, onBack = { state.pop() }
            )
            is Screen.Profile -> {
                // Both counts are read straight from the stores during composition and are not
                // remembered, so they are re-read whenever this branch recomposes.
                val favCount = FavoriteStore.count()
                val histCount = HistoryStore.count()
                ProfileScreen(
                    deviceId = deviceId,
                    favCount = favCount, hisCount = histCount,
                    onBack = { state.pop() },
                    onHistory = { state.push(Screen.History) },
                    onSettings = { state.push(Screen.Settings) },
                    onRunTest = onRunTest, testing = testing, testMsg = testMsg
                )
            }
            is Screen.History -> HistoryScreen(
                homeList, onBack = { state.pop() },
                onOpenDetail = { state.push(Screen.Detail(it)) }
            )
            is Screen.Rank -> RankScreen(
                homeList, onBack = { state.pop() },
                onOpenDetail = { state.push(Screen.Detail(it)) }
            )
            is Screen.Live -> {
                // The Android context is captured here because the player launch in onPlay runs
                // outside composition.
                val context = LocalContext.current
                // This scope belongs to the Live branch, so a refresh launched from it is
                // cancelled once Live leaves composition.
                val scope = rememberCoroutineScope()
                // A Unit key runs the load once each time Live enters composition, not on every
                // recomposition. Popping back and reopening Live loads again.
                LaunchedEffect(Unit) {
                    LiveHolder.load(SourceManager.liveUrls())
                }
                // Playing a channel starts PlayerActivity with the channel url, a null argument,
                // an empty string and a title made from a fixed prefix plus the channel name.
                LiveScreen(
                    onBack = { state.pop() },
                    onReload = { scope.launch { PhoneLiveLoader()(this) } },
                    onPlay = { ch ->
                        PlayerActivity.start(
                            context, ch.url, null, "",
                            "直播 · ${ch.name}"
                        )
                    }
                )
            }
            is Screen.Settings -> SettingsScreen(
                onBack = { state.pop() },
                onClearCache = onClearCache,
                cacheInfo = MemoryCache.stats()
            )
            is Screen.Detail -> {
                // The detail shows the list item until detailVod is non-null. Recommendations are
                // up to 12 homeList items whose key differs from the opened one. For example, 20
                // items including the current one give 19 candidates, of which 12 are shown.
                // Playback forwards screen.vod with the line and episode index; doPlay finds the
                // episode in the loaded detail.
                VodDetailScreen(
                    vod = screen.vod,
                    detail = detailVod ?: screen.vod,
                    loading = detailLoading, msg = detailMsg,
                    recommendations = homeList.filter { it.key != screen.vod.key }.take(12),
                    onBack = { state.pop() },
                    onPlay = { ep, idx -> onPlay(screen.vod, ep, idx) },
                    onOpenDetail = { state.push(Screen.Detail(it)) }
                )
            }
            else -> {}
        }
    }
}

/** The TV sidebar's hovered key ("home", "live", "cate:<id>", …), read and written by its entries. */
internal fun readHoveredNav(state: MutableState<String>): String = state.value

internal fun writeHoveredNav(state: MutableState<String>, key: String) {
    state.value = key
}
