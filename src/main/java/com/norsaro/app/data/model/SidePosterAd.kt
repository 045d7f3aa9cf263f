/*
 * Holds side poster ad settings. By default it is disabled, with an empty image, title and link.
 */
package com.norsaro.app.data.model

data class SidePosterAd(
    val enabled: Boolean = false,
    val image: String = "",
    val title: String = "",
    val clickUrl: String = "",
)
