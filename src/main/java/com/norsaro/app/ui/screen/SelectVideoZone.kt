/*
 * Click handler that stores the "video" zone in addZone.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class SelectVideoZone(private val addZone: MutableState<String>) : () -> Unit {
    override fun invoke() { addZone.value = "video" }
}
