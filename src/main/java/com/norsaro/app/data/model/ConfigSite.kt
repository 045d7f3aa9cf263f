/*
 * Holds one site entry from a configuration. Every field has a default, so an entry with missing
 * keys still builds with fallback values.
 */
package com.norsaro.app.data.model

import com.google.gson.JsonElement

data class ConfigSite(
    val key: String = "",
    val name: String = "",
    val type: Int = 0,
    val api: String = "",
    val ext: JsonElement? = null,
    val jar: String = "",
    val searchable: Int = 1,
    val quickSearch: Int = 1,
    val filterable: Int = 1,
    val playerType: Int = 0,
    val zone: String = "video",
    val proxy: Int = 0,
    val enabled: Int = 1,
)
