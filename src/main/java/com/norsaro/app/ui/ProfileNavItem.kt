package com.norsaro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ProfileNavItem(nav: NavState, hoveredNav: MutableState<String>) {
    NavItemSimple(
        label = "我的",
        selected = nav.current is Screen.Profile,
        onFocused = { f -> if (f) hoveredNav.setValue("profile") },
        onClick = { nav.push(Screen.Profile) }
    )
}
