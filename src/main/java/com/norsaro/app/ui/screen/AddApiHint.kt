/*
 * Decorates a text field by showing a muted sample address while addApi is blank or whitespace,
 * then always drawing the inner content.
 */
package com.norsaro.app.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.norsaro.app.ui.mutedColor

@Composable
private fun AddApiHint(addApi: MutableState<String>, inner: @Composable () -> Unit) {
    if (addApi.value.isBlank()) Text("https://xxx.com/api.php/provide/vod/", color = mutedColor, fontSize = 13.sp)
    inner()
}
