/*
 * Click handler that stores 0 in addProxy for the new site.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class SelectProxyOff(private val addProxy: MutableState<Int>) : () -> Unit {
    override fun invoke() { addProxy.value = 0 }
}
