package com.norsaro.app.data.live

/** M3U 直播频道 */
data class LiveChannel(
    val name: String = "",
    val url: String = "",
    val group: String = "未分组",
    val logo: String = "",
    val tvgName: String = "",
    val tvgId: String = ""
)
