/*
 * Decorates a text field by showing a muted placeholder while addName is blank, then always
 * drawing the wrapped inner content.
 */
package com.norsaro.app.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.norsaro.app.ui.mutedColor

@Composable
private fun AddNameHint(addName: MutableState<String>, inner: @Composable () -> Unit) {
    if (addName.value.isBlank()) Text("如 我的站点", color = mutedColor, fontSize = 13.sp)
    inner()
}
