/*
 * Compose-observable state for a two-level category browser and its paged video list. In both the
 * top and sub selectors, index 0 means nothing is selected, so entry i sits at index i+1.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.source.CateItem

internal class CateState {
    var cates: List<CateItem> by mutableStateOf(emptyList())
    var topIndex by mutableStateOf(0)
    var subIndex by mutableStateOf(0)
    var list by mutableStateOf<List<Vod>>(emptyList())
    var rawList by mutableStateOf<List<Vod>>(emptyList())
    var loading by mutableStateOf(true)
    var page by mutableStateOf(1)
    var loadingMore by mutableStateOf(false)
    var hasMore by mutableStateOf(true)
    var emptyPages by mutableStateOf(0)

    val tops get() = cates.filter { it.isTop }
    /**
     * Example: topIndex 2 selects tops[1], and an index past the end gives null.
     */
    val currentTop: CateItem? get() = if (topIndex > 0) tops.getOrNull(topIndex - 1) else null
    /**
     * Subcategories are the non-top items whose pid equals the current top's id.
     */
    val subs: List<CateItem> get() { val t = currentTop ?: return emptyList(); return cates.filter { !it.isTop && it.pid == t.id } }
    /** 当前分类 id：优先选中的二级分类，否则为一级分类；未选一级分类时为空串。 */
    val activeId: String get() { val p = currentTop ?: return ""; return if (subIndex > 0) subs.getOrNull(subIndex - 1)?.id ?: p.id else p.id }
}
