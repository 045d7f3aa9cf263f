/*
 * Callback that writes each edited text value into addApi.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class ApiChange(private val addApi: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { addApi.value = v }
}
