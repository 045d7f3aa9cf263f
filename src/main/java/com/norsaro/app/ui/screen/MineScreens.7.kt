/*
 * Shows a ranked list of caller-supplied Vod items under a back chip and title, with three tab
 * chips that choose the sort order. The selected tab is local state, and taps go out through the
 * onBack and onOpenDetail callbacks.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.data.model.Vod
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.RankItem
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.textColor

@Composable
fun RankScreen(homeList: List<Vod>, onBack: () -> Unit, onOpenDetail: (Vod) -> Unit) {
    // Index into tabs, starting at 0. It is held by remember, so it is lost on configuration
    // change.
    var tab by remember { mutableStateOf(0) }
    val tabs = listOf("热播榜", "新剧榜", "好评榜")
    // Tab 1 orders by year; every other tab orders by remarks length, both descending.
    val list = remember(tab, homeList) {
        // The sort copies homeList and leaves the caller's order untouched. Equal keys keep their
        // input order.
        if (tab == 1) homeList.sortedByDescending { it.year }
        else homeList.sortedByDescending { it.remarks.length }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← 返回", false, onClick = onBack)
            Spacer(Modifier.width(16.dp))
            Text("榜单", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        VSpacer(14)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Storing the tapped index changes a remember key, so the list is re-sorted.
            tabs.forEachIndexed { i, t -> Chip(t, i == tab, onClick = { tab = i }) }
        }
        VSpacer(14)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Only the first 30 sorted items show, and i is zero-based. An empty homeList leaves
            // the column blank.
            list.take(30).forEachIndexed { i, v -> RankItem(i, v, onClick = { onOpenDetail(v) }); VSpacer(2) }
        }
    }
}
