/*
 * Toggles play and pause on the activity's player; does nothing when none exists.
 */
package com.norsaro.app.player

internal class PlayPauseAction(
    private val activity: PlayerActivity,
) : () -> Unit {
    override fun invoke() {
        val player = activity.player ?: return
        if (player.isPlaying) player.pause() else player.play()
    }
}
