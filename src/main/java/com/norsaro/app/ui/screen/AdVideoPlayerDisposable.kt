/*
 * Releases the given ExoPlayer when the Compose disposable effect that returned this result is
 * disposed.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

/** 释放播放器。 */
internal class AdVideoPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception thrown by release is caught and dropped.
        runCatching { player.release() }
    }
}
