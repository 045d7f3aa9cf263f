/*
 * Splash ad settings; by default it is disabled, has an empty image and link, lasts three seconds
 * and is skippable.
 */
package com.norsaro.app.data.model

data class SplashAd(
    val enabled: Boolean = false,
    val image: String = "",
    val clickUrl: String = "",
    val durationSec: Int = 3,
    val skippable: Boolean = true,
)
