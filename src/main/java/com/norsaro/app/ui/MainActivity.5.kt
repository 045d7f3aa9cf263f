/*
 * Chooses which phone screen to draw from the top of a NavState back stack and feeds it data
 * loaded elsewhere, such as the home list, search results and the loaded detail. Forward actions
 * push a new Screen value onto that state, and back actions pop it. Some branches read shared
 * singletons directly instead of taking parameters: SourceManager, FavoriteStore, HistoryStore and
 * MemoryCache. Both the History and Rank screens are fed the same homeList.
 */
package com.norsaro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.cache.MemoryCache
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.screen.CateEntry
import com.norsaro.app.ui.screen.PhoneCategoryScreen
import com.norsaro.app.ui.screen.PhoneHomeScreen
import com.norsaro.app.ui.screen.PhoneSearchScreen
import com.norsaro.app.ui.screen.ProfileScreen
import com.norsaro.app.ui.screen.RankScreen
import com.norsaro.app.ui.screen.HistoryScreen
import com.norsaro.app.ui.screen.SettingsScreen
import com.norsaro.app.ui.screen.VodDetailScreen
import com.norsaro.app.ui.screen.LiveScreen
import kotlinx.coroutines.launch

// Phone layout: routes the current navigation screen to its screen composable.
@Composable
private fun PhoneLayout(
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
                onOpenSearch = { state.push(Screen.Search) },
                onCategory = onCategory,
                onOpenDetail = { state.push(Screen.Detail(it)) },
                onOpenProfile = { state.push(Screen.Profile) },
                onOpenLive = { state.push(Screen.Live) },
                categories = homeCates
            )
            is Screen.Search -> PhoneSearchScreen(
                searchResults, searchLoading,
                onQuery = onSearch,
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
                    favCount = favCount, histCount = histCount,
                    onBack = { state.pop() },
                    onOpenHistory = { state.push(Screen.History) },
                    onOpenSettings = { state.push(Screen.Settings) },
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
                val context = androidx.compose.ui.platform.LocalContext.current
                // This scope belongs to the Live branch, so a refresh launched from it is
                // cancelled once Live leaves composition.
                val scope = androidx.compose.runtime.rememberCoroutineScope()
                // A Unit key runs the load once each time Live enters composition, not on every
                // recomposition. Popping back and reopening Live loads again.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    com.norsaro.app.ui.screen.LiveHolder.load(SourceManager.liveUrls())
                }
                // Playing a channel starts PlayerActivity with the channel url, a null argument,
                // an empty string and a title made from a fixed prefix plus the channel name.
                LiveScreen(
                    onBack = { state.pop() },
                    onRefresh = { scope.launch { launchPhoneLive() } },
                    onPlay = { ch ->
                        com.norsaro.app.player.PlayerActivity.start(
                            context, ch.url, null, "",
                            "直播 · ${ch.name}"
                        )
                    }
                )
            }
            is Screen.Settings -> SettingsScreen(
                onBack = { state.pop() },
                onClearCache = onClearCache,
                cacheEntries = MemoryCache.stats()
            )
            is Screen.Detail -> {
                // The detail shows the list item until detailVod is non-null. Recommendations are
                // up to 12 homeList items whose key differs from the opened one. For example, 20
                // items including the current one give 19 candidates, of which 12 are shown.
                // Playback always forwards screen.vod, never detailVod, along with the episode and
                // index.
                VodDetailScreen(
                    listVod = screen.vod,
                    vod = detailVod ?: screen.vod,
                    loading = detailLoading, msg = detailMsg,
                    recommend = homeList.filter { it.key != screen.vod.key }.take(12),
                    onBack = { state.pop() },
                    onPlay = { ep, idx -> onPlay(screen.vod, ep, idx) },
                    onOpenDetail = { state.push(Screen.Detail(it)) }
                )
            }
            else -> {}
        }
    }
}
