/*
 * Callback that writes each edited text value into addName.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class NameChange(private val addName: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { addName.value = v }
}
