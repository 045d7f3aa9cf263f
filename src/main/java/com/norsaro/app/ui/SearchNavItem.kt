/*
 * Draws the "搜索" nav item, highlighted while Search is the current screen. Hovering sets
 * hoveredNav to "search", and a click pushes Search.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SearchNavItem(nav: NavState, hoveredNav: MutableState<String>) {
    NavItemSimple(
        label = "搜索",
        highlighted = nav.current is Screen.Search,
        onHover = { f: Boolean -> if (f) hoveredNav.value = "search" },
        onClick = { nav.push(Screen.Search) }
    )
}
