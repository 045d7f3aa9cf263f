package com.norsaro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LiveNavItem(
    private val nav: NavState,
    private val hoveredNav: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                val highlighted = nav.current is Screen.Live
                // Only hover-enter writes the "live" key, so leaving the entry keeps it. Clicking
                // pushes Screen.Live without checking the current screen.
                NavItemSimple(
                    label = "直播",
                    highlighted = highlighted,
                    onHover = { h: Boolean -> if (h) writeHoveredNav(hoveredNav, "live") },
                    onClick = { nav.push(Screen.Live) },
                )
    }
}
