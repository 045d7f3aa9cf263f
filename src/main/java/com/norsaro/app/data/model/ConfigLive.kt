/*
 * Plain data holder for one live source entry.
 */
package com.norsaro.app.data.model

/**
 * Absent fields default to empty strings, type 0 and playerType 1.
 */
data class ConfigLive(
    val name: String = "",
    val type: Int = 0,
    val url: String = "",
    val playerType: Int = 1,
    val ua: String = "",
    val epg: String = ""
)
