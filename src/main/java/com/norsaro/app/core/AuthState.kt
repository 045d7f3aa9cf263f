package com.norsaro.app.core

/** 鉴权状态 */
data class AuthState(
    val videoAllowed: Boolean = true,
    val vipAllowed: Boolean = true,
    val remainFree: Int = -1,
    val videoExpireAt: Long = 0,
    val vipExpireAt: Long = 0,
    val banned: Boolean = false,
    val reason: String = ""
) {
    // VIP 入口：videoAllowed 与 vipAllowed 都为真
    val vipEntryEnabled: Boolean get() = videoAllowed && vipAllowed
}
