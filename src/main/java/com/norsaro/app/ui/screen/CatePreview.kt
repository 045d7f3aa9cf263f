/*
 * Shows a preview of one category: an effect fetches up to two pages of items from the provider
 * and merges them, skipping repeats. A header, then a loading view, an empty view or an adaptive
 * grid of cards renders the result. The effect and the layout share the list and loading state.
 * Tapping a card passes its item to onOpenDetail.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.SourceProvider
import com.norsaro.app.ui.EmptyView
import com.norsaro.app.ui.LoadingView
import com.norsaro.app.ui.PosterCard
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer
import kotlinx.coroutines.ensureActive

/** 分类预览：拉取该分类前若干条供用户预览。 */
@Composable
fun CatePreview(cateId: String, cateName: String, provider: SourceProvider?, onOpenDetail: (Vod) -> Unit) {
    var list by remember { mutableStateOf<List<Vod>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Restarts whenever cateId or provider changes, cancelling any fetch still running.
    LaunchedEffect(cateId, provider) {
        // With no category or provider, the spinner stops without a fetch and list is left as it
        // is.
        if (cateId.isBlank() || provider == null) { loading = false; return@LaunchedEffect }
        loading = true; list = emptyList()
        // 最多取前两页；某页为空或不足 20 条即停止
        val acc = mutableListOf<Vod>()
        var page = 1
        while (page < 3) {
            // A failed fetch counts as an empty page, so it ends the loop but keeps the items from
            // earlier pages; a cancelled effect stops here and leaves the state to its successor.
            val rs = runCatching { provider.category(cateId, page) }.getOrElse { emptyList() }
            ensureActive()
            if (rs.isEmpty()) break
            // 按 vod key+siteKey 去重（页内重复也去掉）
            rs.filter { v -> acc.none { it.key + it.siteKey == v.key + v.siteKey } }.distinctBy { it.key + it.siteKey }.let { acc.addAll(it) }
            // Example: 20 items on page 1 and 7 on page 2 give at most 27 items, while 12 items on
            // page 1 stop after a single call.
            if (rs.size < 20) break
            page++
        }
        // List is set only once, after the loop, so the grid appears only when every page has
        // arrived.
        list = acc
        loading = false
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionHeader(cateName, if (loading) "加载中…" else "预览 ${list.size} 部 · 按确认查看全部")
        VSpacer(16)
        when {
            loading -> LoadingView("正在载入「$cateName」…")
            list.isEmpty() -> EmptyView("该分类下暂无内容", "换一个分类看看")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(132.dp),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Grid keys use the same key+siteKey join as the dedup step.
                items(list, key = { it.key + it.siteKey }) { v ->
                    PosterCard(v, 132, onClick = { onOpenDetail(v) })
                }
            }
        }
    }
}
