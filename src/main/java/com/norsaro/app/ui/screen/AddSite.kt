/*
 * Checks the add-dialog fields, appends a new site to the stored config and saves it. Errors go to
 * addMsg and leave the dialog open. Only a successful save updates siteList and siteMsg and closes
 * the dialog.
 */
package com.norsaro.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceManager

internal suspend fun addSite(
    ctx: Context,
    addName: MutableState<String>, addApi: MutableState<String>, addMsg: MutableState<String>,
    addZone: MutableState<String>, addProxy: MutableState<Int>,
    siteList: MutableState<List<ConfigSite>>, siteMsg: MutableState<String>,
    showAddDialog: MutableState<Boolean>
) {
    val nm = addName.value.trim(); val api = addApi.value.trim()
    if (nm.isBlank() || api.isBlank()) { addMsg.value = "名称和地址都要填"; return }
    val cfg = SourceManager.currentConfig(ctx) ?: run { addMsg.value = "读取配置失败"; return }
    // The key is the current time in milliseconds with a custom_ prefix.
    val newKey = "custom_${System.currentTimeMillis()}"
    // A trailing slash is always added if missing, so .../vod becomes .../vod/ and .../vod/ stays
    // the same.
    val newApi = if (api.endsWith("/")) api else "$api/"
    val newSite = ConfigSite(
        key = newKey, name = nm, api = newApi,
        type = 1, quickSearch = 1, searchable = 1,
        zone = addZone.value, proxy = addProxy.value, enabled = 1
    )
    val newList = cfg.sites + newSite
    val ok = SourceManager.saveLocalConfig(ctx, cfg.copy(sites = newList))
    if (ok) { siteList.value = newList; siteMsg.value = "已添加「${nm}」，重启生效"; showAddDialog.value = false }
    else addMsg.value = "保存失败"
}
