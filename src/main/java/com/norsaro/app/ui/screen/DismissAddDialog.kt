/*
 * Close handler that hides the add dialog by setting showAddDialog to false.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class DismissAddDialog(private val showAddDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showAddDialog.value = false }
}
