/*
 * Turns the add-site dialog's click callback into a coroutine launch. It holds the dialog's
 * Compose state holders and, on each invoke, starts LaunchAddSiteBody in the given scope with
 * those same holders. Whatever the body writes to the holders is therefore seen by the dialog.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import com.norsaro.app.data.model.ConfigSite
import kotlinx.coroutines.launch

/** onClick handler of the add-site dialog: launches the add-site coroutine in [scope]. */
private class LaunchAddSite(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: Context,
    private val addName: androidx.compose.runtime.MutableState<String>,
    private val addApi: androidx.compose.runtime.MutableState<String>,
    private val addMsg: androidx.compose.runtime.MutableState<String>,
    private val addZone: androidx.compose.runtime.MutableState<String>,
    private val addProxy: androidx.compose.runtime.MutableState<Int>,
    private val siteList: androidx.compose.runtime.MutableState<List<ConfigSite>>,
    private val siteMsg: androidx.compose.runtime.MutableState<String>,
    private val showAddDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each click launches a new coroutine without waiting for or cancelling an earlier one, and
     * the launch's lifetime is tied to scope.
     */
    override fun invoke() { scope.launch { addSite(ctx, addName, addApi, addMsg, addZone, addProxy, siteList, siteMsg, showAddDialog) } }
}
