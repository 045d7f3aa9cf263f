/*
 * Builds the TV home navigation list when applied to a LazyListScope. It adds five fixed
 * destination rows, a spacer, a search row, and then one row per category. Focusing any row writes
 * its key into hoveredNav. Clicking a row pushes its screen onto nav, except the Home row and
 * category rows, which reset the stack to Home. A category click first reports its id through
 * onPendingCate. The row whose id equals pendingCateId is drawn as selected, and homeFocus is
 * attached only to the search row, so requesting it lands focus there.
 */
package com.norsaro.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.norsaro.app.ui.screen.CateEntry

/**
 * Every input is captured at construction, so the selected row follows the pendingCateId passed in
 * here and not later changes to the caller's value.
 */
internal class TvHomeListContent(
    private val homeCates: List<CateEntry>,
    private val nav: NavState,
    private val hoveredNav: MutableState<String?>,
    private val homeFocus: FocusRequester,
    private val pendingCateId: String?,
    private val onPendingCate: (String?) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Home resets the stack rather than pushing, which leaves a single entry no matter how
        // deep the user was.
        scope.item {
            TvRow(
                "首页", "热门推荐，一键播放",
                onFocus = { hoveredNav.value = "home" },
                onClick = { nav.resetTo(Screen.Home) },
            ) { Icon(Icons.Rounded.Home, null, tint = accentColor, modifier = Modifier.size(24.dp)) }
        }
        // The other destinations push, and NavState.push skips a screen that is already on top, so
        // repeated clicks add only one entry.
        scope.item {
            TvRow(
                "直播", "央视频道、卫视频道、港澳台频道",
                onFocus = { hoveredNav.value = "live" },
                onClick = { nav.push(Screen.Live) },
            ) { Icon(Icons.Rounded.LiveTv, null, tint = accentColor, modifier = Modifier.size(23.dp)) }
        }
        scope.item {
            TvRow(
                "排行", "本周热门，按影响力排序",
                onFocus = { hoveredNav.value = "rank" },
                onClick = { nav.push(Screen.Rank) },
            ) { Icon(Icons.Rounded.Whatshot, null, tint = accentColor, modifier = Modifier.size(23.dp)) }
        }
        scope.item {
            TvRow(
                "历史", "最近观看记录",
                onFocus = { hoveredNav.value = "history" },
                onClick = { nav.push(Screen.History) },
            ) { Icon(Icons.Rounded.History, null, tint = accentColor, modifier = Modifier.size(23.dp)) }
        }
        scope.item {
            TvRow(
                "分类", "浏览全部影视分类",
                onFocus = { hoveredNav.value = "category" },
                onClick = { nav.push(Screen.Category) },
            ) { Icon(Icons.Rounded.Category, null, tint = accentColor, modifier = Modifier.size(23.dp)) }
        }
        // The spacer is a list item too, so every later row sits one index further down.
        scope.item { Spacer(Modifier.height(10.dp)) }
        scope.item {
            TvRow(
                "搜索", "按 OK 开始搜索",
                modifier = Modifier.focusRequester(homeFocus),
                onFocus = { hoveredNav.value = "search" },
                onClick = { nav.push(Screen.Search) },
            ) { Icon(Icons.Rounded.Search, null, tint = accentColor, modifier = Modifier.size(23.dp)) }
        }
        // Rows come from the list size plus an index lookup, so an empty homeCates adds nothing
        // after the search row.
        scope.items(homeCates.size) { index ->
            val cate = homeCates[index]
            // The subtitle shows the category id. A click passes that id to onPendingCate before
            // resetting to Home, so the choice is handed on before Home is shown.
            TvRow(
                cate.name, cate.typeId,
                selected = cate.typeId == pendingCateId,
                onFocus = { hoveredNav.value = cate.typeId },
                onClick = {
                    onPendingCate(cate.typeId)
                    nav.resetTo(Screen.Home)
                },
            ) { Icon(Icons.Rounded.Movie, null, tint = accentColor, modifier = Modifier.size(21.dp)) }
        }
    }
}
