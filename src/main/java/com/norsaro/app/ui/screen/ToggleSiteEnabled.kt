/*
 * Toggles one site's enabled flag in the current config, saves the changed copy locally and
 * publishes the new list and a status message.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceManager

suspend fun toggleSiteEnabled(
    ctx: Context,
    idx: Int,
    s: ConfigSite,
    siteMsg: MutableState<String>,
    siteList: MutableState<List<ConfigSite>>
) {
    val cfg = SourceManager.currentConfig(ctx) ?: run { siteMsg.value = "读取配置失败"; return }
    val list = cfg.sites.mapIndexed { i, site ->
        if (i == idx) site.copy(enabled = if (site.enabled == 0) 1 else 0) else site
    }
    val ok = SourceManager.saveLocalConfig(ctx, cfg.copy(sites = list))
    // The list is published only when the save succeeded, so it matches the stored config.
    if (ok) siteList.value = list
    siteMsg.value =
        if (ok) "已${if (list.getOrNull(idx)?.enabled == 0) "停用" else "启用"}「${s.name}」，重启生效" else "保存失败"
}
