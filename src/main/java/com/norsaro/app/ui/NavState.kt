/*
 * Keeps a back stack of screens in a Compose snapshot list that starts at Home, so readers of
 * current recompose when it changes. pop never removes the last entry.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.mutableStateListOf

class NavState {
    val stack = mutableStateListOf<Screen>(Screen.Home)
    val current: Screen get() = stack.lastOrNull() ?: Screen.Home

    fun push(screen: Screen) {
        // The comparison uses equals, so a Detail with an equal Vod is not stacked twice.
        if (stack.lastOrNull() != screen) stack.add(screen)
    }

    fun pop(): Boolean {
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            return true
        }
        return false
    }

    fun resetTo(screen: Screen) {
        stack.clear()
        stack.add(screen)
    }

    fun replace(screen: Screen) {
        stack[stack.lastIndex] = screen
    }
}
