package com.norsaro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norsaro.app.ui.screen.CateEntry

internal class CategoryNavItem(
    private val homeCates: List<CateEntry>,
    private val nav: NavState,
    private val pendingCateId: String,
    private val onPendingCate: (String) -> Unit,
    private val hoveredNav: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        // The index must lie within homeCates, or the list lookup throws.
                        val c = homeCates[index]
                        // Both checks are needed because every category shares the single
                        // Screen.Category, and only the id tells the entries apart.
                        val highlighted = nav.current is Screen.Category && pendingCateId == c.typeId
                        // Hovering writes a key built from the category id, so typeId "5" gives
                        // "cate:5". The id is reported before navigation, and the stack depth
                        // stays the same when switching from one category to another.
                        NavItemSimple(
                            label = c.name,
                            highlighted = highlighted,
                            onHover = { h: Boolean ->
                                if (h) writeHoveredNav(hoveredNav, "cate:${c.typeId}")
                            },
                            onClick = {
                                onPendingCate(c.typeId)
                                // Replace an open category screen instead of stacking another one
                                if (nav.current is Screen.Category) nav.pop()
                                nav.push(Screen.Category)
                            },
                        )
    }
}
