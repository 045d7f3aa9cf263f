package com.norsaro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class HomeNavItem(
    private val nav: NavState,
    private val homeFocus: FocusRequester,
    private val hoveredNav: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                // Both conditions must hold, so while on Home, hovering another entry writes a
                // different key such as "live" and turns this highlight off.
                val highlighted = nav.current is Screen.Home && readHoveredNav(hoveredNav) == "home"
                // Clicking rewrites the "home" key first, so the highlight returns even when the
                // screen does not change.
                NavItemSimple(
                    label = "首页",
                    highlighted = highlighted,
                    focusModifier = Modifier.focusRequester(homeFocus),
                    onHover = { h: Boolean ->
                        if (h) writeHoveredNav(hoveredNav, "home")
                    },
                    onClick = {
                        writeHoveredNav(hoveredNav, "home")
                        if (nav.current !is Screen.Home) {
                            // resetTo is used here instead of push, and it is skipped entirely
                            // when Home is already current.
                            nav.resetTo(Screen.Home)
                        }
                    },
                )
    }
}
