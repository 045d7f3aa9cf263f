/*
 * Seeks ten seconds ahead of the activity's position; does nothing without a player.
 */
package com.norsaro.app.player

internal class SeekForwardAction(
    private val activity: PlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.player?.let { player ->
            val max = if (player.duration > 0) player.duration else Long.MAX_VALUE
            player.seekTo((activity.position + 10_000L).coerceAtMost(max))
        }
    }
}
