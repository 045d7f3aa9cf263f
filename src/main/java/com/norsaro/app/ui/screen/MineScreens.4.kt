/*
 * Builds the history screen as a vertical lazy list from the stored watch history and favorites,
 * and declares small private helpers that read or write a Compose MutableState. HistoryScreen
 * reads both stores, splits each into VIP and non-VIP lists, then hands those lists to header,
 * empty-state, video and VIP sections in a fixed order. The helpers hold no state of their own;
 * every value lives in the MutableState the caller passes in.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.SourceHealth

/**
 * Each getter returns state.value. When it is called during composition, that read subscribes the
 * calling composable, so a later write through a setter to the same state schedules that
 * composable to recompose.
 */
private fun settingsIntState14(state: MutableState<Int>): Int = state.value
private fun setSettingsIntState15(state: MutableState<Int>, value: Int) { state.value = value }
private fun settingsIntState17(state: MutableState<Int>): Int = state.value
private fun setSettingsIntState18(state: MutableState<Int>, value: Int) { state.value = value }
private fun settingsBoolState20(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState21(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsStringState23(state: MutableState<String>): String = state.value
private fun settingsBoolState27(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState28(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsStringState30(state: MutableState<String>): String = state.value
private fun settingsStringState33(state: MutableState<String>): String = state.value
private fun settingsStringState36(state: MutableState<String>): String = state.value
/**
 * Returns the list held in the state as it is, so the caller sees whichever list was last
 * assigned.
 */
private fun settingsHealthList39(state: MutableState<List<SourceHealth.Health>>): List<SourceHealth.Health> = state.value
private fun settingsBoolState42(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState43(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsConfigList45(state: MutableState<List<ConfigSite>>): List<ConfigSite> = state.value
private fun settingsStringState48(state: MutableState<String>): String = state.value
private fun settingsBoolState51(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState52(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsStringState54(state: MutableState<String>): String = state.value
private fun settingsStringState57(state: MutableState<String>): String = state.value
private fun settingsStringState60(state: MutableState<String>): String = state.value
private fun settingsStringState64(state: MutableState<String>): String = state.value
private fun settingsBoolState67(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState68(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsIntState71(state: MutableState<Int>): Int = state.value
private fun setSettingsIntState72(state: MutableState<Int>, value: Int) { state.value = value }
private fun settingsStringState74(state: MutableState<String>): String = state.value
private fun settingsBoolState77(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState78(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
fun HistoryScreen(
    homeList: List<Vod>,
    onBack: () -> Unit,
    onOpenDetail: (Vod) -> Unit
) {
    // Both stores are read directly during composition with no remember, so every recomposition of
    // this screen reads them again.
    val history = HistoryStore.all()
    val favorites = FavoriteStore.all()
    // Split history and favorites into regular and VIP entries.
    val videoHistory = history.filterNot { isVipHistory(it) }
    // filter and filterNot with the same predicate split the list in two, so each history entry
    // lands in exactly one of videoHistory and vipHistory, and both keep the store's order.
    val vipHistory = history.filter { isVipHistory(it) }
    val videoFavorites = favorites.filterNot { isVipStored(it.vod) }
    // Favorites are tested through their vod rather than the entry itself, using a different
    // predicate from the history split.
    val vipFavorites = favorites.filter { isVipStored(it.vod) }
    // spacedBy(0.dp) adds no gap between items, so any spacing must come from the sections
    // themselves.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item {
            // The header is always the first item, even when both stores are empty, and receives
            // the two history halves but no favorites.
            HistoryHeaderSection(onBack, videoHistory, vipHistory)
        }
        // Emptiness is judged on the unsplit lists. With three VIP history entries and nothing
        // else, this is false, the video section still gets two empty lists, and the VIP section
        // is added because vipHistory is non-empty.
        if (history.isEmpty() && favorites.isEmpty()) {
            item {
                HistoryEmptyState()
            }
        } else {
            item {
                HistoryVideoSection(videoHistory, videoFavorites, onOpenDetail)
            }
            // Unlike the video section, which appears whenever any entry exists, the VIP section
            // is added only when at least one VIP history entry or favorite exists.
            if (vipHistory.isNotEmpty() || vipFavorites.isNotEmpty()) {
                item {
                    HistoryVipSection(vipHistory, vipFavorites, onOpenDetail)
                }
            }
        }
    }
}
