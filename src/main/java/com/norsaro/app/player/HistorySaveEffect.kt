/*
 * On dispose, saves the player's current position and duration as watch progress under vodKey.
 */
package com.norsaro.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import com.norsaro.app.data.local.HistoryStore

internal class HistorySaveEffect(
    private val vodKey: String,
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // A blank key skips saving; any exception from the store is swallowed by runCatching.
        if (vodKey.isNotBlank()) {
            runCatching {
                // A non-positive duration is stored as 0.
                HistoryStore.saveProgress(
                    vodKey,
                    player.currentPosition,
                    if (player.duration > 0L) player.duration else 0L,
                )
            }
        }
    }
}
