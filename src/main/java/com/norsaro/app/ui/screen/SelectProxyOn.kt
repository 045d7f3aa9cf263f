/*
 * Click handler that stores 1 in addProxy for the new site.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class SelectProxyOn(private val addProxy: MutableState<Int>) : () -> Unit {
    override fun invoke() { addProxy.value = 1 }
}
