/*
 * Holds extra parse settings: a list of flags and optional headers, which are null when absent.
 */
package com.norsaro.app.data.model

data class ParseExt(
    val flag: List<String> = emptyList(),
    val header: Map<String, String>? = null,
)
