/*
 * Seeks ten seconds back from the activity's position, clamped at zero; does nothing without a
 * player.
 */
package com.norsaro.app.player

internal class SeekBackAction(
    private val activity: PlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.player?.let {
            it.seekTo((activity.position - 10_000L).coerceAtLeast(0L))
        }
    }
}
