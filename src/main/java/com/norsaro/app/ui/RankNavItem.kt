package com.norsaro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RankNavItem(
    private val nav: NavState,
    private val hoveredNav: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                val highlighted = nav.current is Screen.Rank
                NavItemSimple(
                    label = "榜单",
                    highlighted = highlighted,
                    onHover = { h: Boolean -> if (h) writeHoveredNav(hoveredNav, "rank") },
                    onClick = { nav.push(Screen.Rank) },
                )
    }
}
