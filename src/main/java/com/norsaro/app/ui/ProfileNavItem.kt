/*
 * Draws the "我的" nav item, highlighted while Profile is the current screen. Hovering sets
 * hoveredNav to "profile", and a click pushes Profile.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ProfileNavItem(nav: NavState, hoveredNav: MutableState<String>) {
    NavItemSimple(
        label = "我的",
        highlighted = nav.current is Screen.Profile,
        onHover = { f: Boolean -> if (f) hoveredNav.value = "profile" },
        onClick = { nav.push(Screen.Profile) }
    )
}
