/*
 * Site management for the settings screen, over the local config.json. The work is the one the
 * settings helpers in ui/screen already do (refreshSiteList, restoreSiteList, toggleSiteEnabled,
 * deleteSite, addSite); this object hands each call to them and returns the resulting sites.
 */
package com.norsaro.app.data.admin

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.screen.addSite
import com.norsaro.app.ui.screen.deleteSite
import com.norsaro.app.ui.screen.refreshSiteList
import com.norsaro.app.ui.screen.restoreSiteList
import com.norsaro.app.ui.screen.toggleSiteEnabled

object SiteStore {
    suspend fun list(ctx: Context): List<ConfigSite> =
        mutableStateOf<List<ConfigSite>>(emptyList()).also { refreshSiteList(ctx, it, mutableStateOf("")) }.value

    suspend fun restore(ctx: Context): List<ConfigSite> =
        mutableStateOf<List<ConfigSite>>(emptyList()).also { restoreSiteList(ctx, it, mutableStateOf("")) }.value

    suspend fun toggle(ctx: Context, site: ConfigSite): ConfigSite {
        val idx = indexOf(ctx, site)
        if (idx < 0) return site
        val list = mutableStateOf<List<ConfigSite>>(emptyList())
        toggleSiteEnabled(ctx, idx, site, mutableStateOf(""), list)
        return list.value.getOrNull(idx) ?: site
    }

    suspend fun delete(ctx: Context, site: ConfigSite) {
        val idx = indexOf(ctx, site)
        if (idx >= 0) deleteSite(ctx, site, mutableStateOf(""), idx, mutableStateOf(emptyList()))
    }

    suspend fun add(ctx: Context, name: String, api: String, zone: String, proxy: Int) {
        addSite(ctx, mutableStateOf(name), mutableStateOf(api), mutableStateOf(""), mutableStateOf(zone),
            mutableStateOf(proxy), mutableStateOf(emptyList()), mutableStateOf(""), mutableStateOf(true))
    }

    private suspend fun indexOf(ctx: Context, site: ConfigSite): Int =
        SourceManager.currentConfig(ctx)?.sites?.indexOf(site) ?: -1
}
