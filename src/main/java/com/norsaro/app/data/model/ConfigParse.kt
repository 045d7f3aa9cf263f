/*
 * Plain data holder for one parse entry.
 */
package com.norsaro.app.data.model

/**
 * type defaults to 1, and ext stays null unless it is supplied.
 */
data class ConfigParse(
    val name: String = "",
    val type: Int = 1,
    val url: String = "",
    val ext: ParseExt? = null
)
