/*
 * Holds Qrcode ad settings. By default it is disabled, with an empty image, texts and link.
 */
package com.norsaro.app.data.model

data class QrcodeAd(
    val enabled: Boolean = false,
    val image: String = "",
    val title: String = "",
    val subtitle: String = "",
    val clickUrl: String = "",
)
