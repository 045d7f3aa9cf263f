/*
 * Pairs a line name with its episodes. Both fields are required and have no defaults.
 */
package com.norsaro.app.data.model

data class PlayLine(
    val name: String,
    val episodes: List<Episode>,
)
