/*
 * Starts a seek preview at the current position if none is active.
 */
package com.norsaro.app.player

internal class SeekPreviewStart(
    private val activity: PlayerActivity,
) : () -> Unit {
    override fun invoke() {
        if (activity.seekPreview <= 0L) activity.seekPreview = activity.position
    }
}
