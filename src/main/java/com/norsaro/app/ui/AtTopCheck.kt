/*
 * Reports whether the nav list is at its top: the first item is visible and scrolled less than 8
 * pixels into it.
 */
package com.norsaro.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal class AtTopCheck(private val navListState: LazyListState) : () -> Boolean {
    override fun invoke(): Boolean {
        return navListState.firstVisibleItemIndex == 0 && navListState.firstVisibleItemScrollOffset < 8
    }
}
