/*
 * Holds the config fields RemoteConfigManager decodes from the server reply; switches is read by
 * key as booleans.
 */
package com.norsaro.app.data.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norsaro.app.data.update.UpdateInfo

data class RemoteConfig(
    val announce: String = "",
    val switches: JsonObject? = null,
    val update: UpdateInfo? = null,
    val sites: JsonArray? = null,
    val parses: JsonArray? = null
)
