/*
 * Holds pause ad settings. By default it is disabled, with an empty image and click link.
 */
package com.norsaro.app.data.model

data class PauseAd(
    val enabled: Boolean = false,
    val image: String = "",
    val clickUrl: String = "",
)
