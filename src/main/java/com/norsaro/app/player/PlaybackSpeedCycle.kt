/*
 * Advances the activity and its player to the next playback speed in the list, wrapping around.
 */
package com.norsaro.app.player

import kotlin.math.abs

internal class PlaybackSpeedCycle(
    private val speeds: List<Float>,
    private val activity: PlayerActivity,
) : () -> Unit {
    override fun invoke() {
        val index = speeds.indexOfFirst { abs(it - activity.playbackSpeed) < 0.01f }
        // An unmatched speed goes to index 1; the last index wraps to 0.
        val next = speeds[(if (index < 0) 1 else index + 1) % speeds.size]
        activity.playbackSpeed = next
        activity.player?.setPlaybackSpeed(next)
    }
}
