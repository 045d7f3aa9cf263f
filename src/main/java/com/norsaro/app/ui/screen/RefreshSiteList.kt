/*
 * Rereads the current source config and publishes its sites plus a message giving their count. If
 * there is no config, the list becomes empty.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceManager

suspend fun refreshSiteList(
    ctx: Context,
    siteList: MutableState<List<ConfigSite>>,
    siteMsg: MutableState<String>
) {
    val cfg = SourceManager.currentConfig(ctx)
    siteList.value = cfg?.sites ?: emptyList()
    siteMsg.value = "已刷新，共 ${siteList.value.size} 个源"
}
