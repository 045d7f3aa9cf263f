/*
 * Turns the add-site dialog's click callback into a coroutine launch. It holds the dialog's
 * Compose state holders and, on each invoke, starts LaunchAddSiteBody in the given scope with
 * those same holders. Whatever the body writes to the holders is therefore seen by the dialog.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.ConfigSite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** onClick handler of the add-site dialog: launches the add-site coroutine in [scope]. */
private class LaunchAddSite(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val addName: MutableState<String>,
    private val addApi: MutableState<String>,
    private val addMsg: MutableState<String>,
    private val addZone: MutableState<String>,
    private val addProxy: MutableState<Int>,
    private val siteList: MutableState<List<ConfigSite>>,
    private val siteMsg: MutableState<String>,
    private val showAddDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each click launches a new coroutine without waiting for or cancelling an earlier one, and
     * the launch's lifetime is tied to scope.
     */
    override fun invoke() { scope.launch { addSite(ctx, addName, addApi, addMsg, addZone, addProxy, siteList, siteMsg, showAddDialog) } }
}
