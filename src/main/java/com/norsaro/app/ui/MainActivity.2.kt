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
package com.norsaro.app.ui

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
import com.norsaro.app.ui.screen.defaultCates
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private var selfTested = false

@Composable
fun NorsaroRoot(isTv: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val nav = remember { NavState() }

    var recs by remember { mutableStateOf<List<Vod>>(emptyList()) }
    var recLoading by remember { mutableStateOf(true) }
    var sourcesText by remember { mutableStateOf("加载中…") }
    var currentZone by remember { mutableStateOf(Zone.VIDEO) }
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

    var detail by remember { mutableStateOf<Vod?>(null) }
    var detailLoading by remember { mutableStateOf(false) }
    var detailMsg by remember { mutableStateOf("") }

    var searchResults by remember { mutableStateOf<List<Vod>>(emptyList()) }
    var searchLoading by remember { mutableStateOf(false) }
    var categorySeed by remember { mutableStateOf("全部") }

    var testRunning by remember { mutableStateOf(false) }
    var testSummary by remember { mutableStateOf("") }
    // The device id is read once and kept for the life of this composition.
    val deviceId = remember { DeviceId.get(ctx) }

    // 版本更新：启动即查；hasUpdate 时弹窗
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    var updateDownloading by remember { mutableStateOf(false) }
    var updateProgress by remember { mutableStateOf(0) }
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
        scope.launch { playVod(vod, line, ep, ctx, { detailMsg = it }, { detail = it }, currentZone) }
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
                    scope.launch { downloadAndInstall(ctx, info, { updateDownloading = it }, { updateProgress = it }) }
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
                scope.launch {
                    searchLoading = true
                    // searchLoading is set before the call and cleared after the results are
                    // assigned. The zone is read when the coroutine runs.
                    val list = DataSourceFactory.create(currentZone).search(kw)
                    searchResults = list
                    searchLoading = false
                }
            },
            { name: String ->
                categorySeed = name
                // The name is stored in categorySeed before Category is pushed.
                nav.push(Screen.Category)
            },
            {
                // The running flag and summary are set right away, before the coroutine starts.
                // runTests then reports later changes through its two callbacks.
                testRunning = true
                testSummary = "运行中…"
                scope.launch { runTests(ctx, { testSummary = it }, { testRunning = it }) }
            },
            doPlay,
            {},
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
                scope.launch {
                    searchLoading = true
                    val list = DataSourceFactory.create(currentZone).search(kw)
                    searchResults = list
                    searchLoading = false
                }
            },
            { name: String ->
                categorySeed = name
                nav.push(Screen.Category)
            },
            {
                testRunning = true
                testSummary = "运行中…"
                scope.launch { runTests(ctx, { testSummary = it }, { testRunning = it }) }
            },
            doPlay,
            {},
        )
    }
}
