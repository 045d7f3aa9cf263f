/*
 * Clears the locally saved config, then rereads the current config into the site list, which
 * becomes empty if none is left. It reports that a restart applies the change.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceManager

suspend fun restoreSiteList(
    ctx: Context,
    siteList: MutableState<List<ConfigSite>>,
    siteMsg: MutableState<String>
) {
    SourceManager.clearLocalConfig(ctx)
    val cfg = SourceManager.currentConfig(ctx)
    siteList.value = cfg?.sites ?: emptyList()
    siteMsg.value = "已恢复，重启生效"
}
