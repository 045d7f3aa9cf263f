/*
 * Click handler that stores the "vip" zone in addZone.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class SelectVipZone(private val addZone: MutableState<String>) : () -> Unit {
    override fun invoke() { addZone.value = "vip" }
}
