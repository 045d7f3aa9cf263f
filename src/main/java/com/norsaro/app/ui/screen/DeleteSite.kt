/*
 * Removes the site at position idx from the stored config, saves the result, and then refreshes
 * siteList and reports the outcome in siteMsg.
 */
package com.norsaro.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceManager

internal suspend fun deleteSite(ctx: Context, s: ConfigSite, siteMsg: MutableState<String>, idx: Int, siteList: MutableState<List<ConfigSite>>) {
    val cfg = SourceManager.currentConfig(ctx) ?: run { siteMsg.value = "读取配置失败"; return }
    // Sites are dropped by index, not by equality, so equal entries elsewhere stay: idx 1 of [a,
    // b, c] gives [a, c].
    val newList = ArrayList<ConfigSite>().also { l -> cfg.sites.forEachIndexed { i, x -> if (i != idx) l.add(x) } }
    val ok = SourceManager.saveLocalConfig(ctx, cfg.copy(sites = newList))
    if (ok) siteList.value = newList
    siteMsg.value = if (ok) "已删除「${s.name}」，重启生效" else "保存失败"
}
