/*
 * Compose dispose callback: detaches the player from the activity, clears the heartbeat playing
 * state, then releases the player.
 */
package com.norsaro.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import com.norsaro.app.data.report.Heartbeat

internal class PlayerReleaseEffect(
    private val activity: PlayerActivity,
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        activity.player = null
        // runCatching keeps a clearPlaying failure from skipping release.
        runCatching { Heartbeat.clearPlaying() }
        player.release()
    }
}
