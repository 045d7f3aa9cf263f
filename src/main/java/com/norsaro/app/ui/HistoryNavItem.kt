/*
 * Renders the history sidebar entry as lazy-list item content, highlighted whenever the current
 * screen is Screen.History. Hover and click handling are delegated to handler objects built from
 * the shared hover state and the navigation state.
 */
package com.norsaro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HistoryNavItem(
    private val nav: NavState,
    private val hoveredNav: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                // Unlike the home entry, the highlight depends only on the screen type and ignores
                // hoveredNav.
                val highlighted = nav.current is Screen.History
                NavItemSimple(
                    label = "历史与收藏",
                    highlighted = highlighted,
                    onHover = HistoryHoverListener(hoveredNav),
                    onClick = HistoryNavAction(nav),
                )
    }
}
