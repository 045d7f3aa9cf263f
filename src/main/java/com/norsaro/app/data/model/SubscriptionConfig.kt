/*
 * Groups a subscription's sites, lives, parses, flags, spider, branding, hot words, notice and
 * ads; every list and string defaults to empty, and noticeEnabled defaults to true.
 */
package com.norsaro.app.data.model

data class SubscriptionConfig(
    val sites: List<ConfigSite> = emptyList(),
    val lives: List<ConfigLive> = emptyList(),
    val parses: List<ConfigParse> = emptyList(),
    val flags: List<String> = emptyList(),
    val spider: String = "",
    val wallpaper: String = "",
    val logo: String = "",
    val hotWords: List<String> = emptyList(),
    val notice: String = "",
    val noticeEnabled: Boolean = true,
    val ads: AdsConfig = AdsConfig(),
)
