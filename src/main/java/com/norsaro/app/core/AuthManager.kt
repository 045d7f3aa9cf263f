/*
 * Keeps the current AuthState in memory and answers permission checks before playback. Without
 * card mode it allows with -1; with card mode it allows with the stored free count.
 */
package com.norsaro.app.core

/**
 * 鉴权/权限管理：
 *  - !cardMode（默认）→ Allowed(-1)
 *  - cardMode → Allowed(剩余免费次数)
 */
object AuthManager {

    private var state: AuthState = AuthState()

    fun current(): AuthState = state
    fun update(newState: AuthState) { state = newState }

    /**
     * 单集播放前问鉴权。
     */
    suspend fun checkPermit(episodeUrl: String, zone: Boolean): PermitResult {
        if (!AppConfig.cardMode) return PermitResult.Allowed(-1)
        return PermitResult.Allowed(state.remainFree)
    }
}
