/*
 * Asks the server's app config (/api/v1/app/config, its `update` block) whether a newer version is
 * offered. A blank server, a failed fetch or no newer version all give null.
 */
package com.norsaro.app.data.update

import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.remote.RemoteConfigManager

object UpdateChecker {
    suspend fun check(server: String): UpdateInfo? {
        if (server.isBlank()) return null
        return RemoteConfigManager.refresh(server, AppConfig.serverToken)?.update?.takeIf { it.hasUpdate }
    }
}
