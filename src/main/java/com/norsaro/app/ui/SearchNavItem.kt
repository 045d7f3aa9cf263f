package com.norsaro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SearchNavItem(nav: NavState, hoveredNav: MutableState<String>) {
    NavItemSimple(
        label = "搜索",
        selected = nav.current is Screen.Search,
        onFocused = { f -> if (f) hoveredNav.setValue("search") },
        onClick = { nav.push(Screen.Search) }
    )
}
