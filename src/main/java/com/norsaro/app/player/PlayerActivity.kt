/*
 * Plays a video full screen from intent extras and maps remote-control keys onto playback. start
 * packs the arguments into an intent, and onCreate reads them back with defaults and passes them,
 * together with this activity, to PlayerScreen. The key handlers act on the player only after the
 * public player field has been assigned from outside this class. Left and right keys only move
 * seekPreview in 10-second steps, and the seekTo happens on key up or on confirm, so repeated
 * presses add up to a single seek.
 */
package com.norsaro.app.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_MIME = "mime"
        private const val EXTRA_REFERER = "referer"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_VOD_KEY = "vod_key"
        private const val EXTRA_START_POS = "start_pos"
        private const val EXTRA_AUTO_SKIP_AD = "auto_skip_ad"

        /**
         * FLAG_ACTIVITY_NEW_TASK is added so that a context that is not an activity can still
         * start this screen.
         */
        fun start(
            context: Context,
            url: String,
            mime: String?,
            referer: String,
            title: String,
            vodKey: String = "",
            startPositionMs: Long = 0,
            sourceName: String = "",
            autoSkipAd: Boolean = false
        ) {
            val intent = Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_MIME, mime)
                putExtra(EXTRA_REFERER, referer)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_VOD_KEY, vodKey)
                putExtra(EXTRA_START_POS, startPositionMs)
                // This key is a literal rather than a constant, so the literal at the matching
                // getStringExtra in onCreate must stay identical.
                putExtra("source_name", sourceName)
                putExtra(EXTRA_AUTO_SKIP_AD, autoSkipAd)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * While this is null, the seek and confirm keys fall through to super, but up and down are
     * still consumed.
     */
    var player: ExoPlayer? = null

    /**
     * These are Compose snapshot states, so any composition that reads them recomposes when the
     * key handlers change them.
     */
    var controlsVisible by mutableStateOf(true)
    var isPlaying by mutableStateOf(true)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var errorMsg by mutableStateOf<String?>(null)
    var firstFrameRendered by mutableStateOf(false)
    var bufferPercent by mutableStateOf(0)
    var bufferedMs by mutableLongStateOf(0L)
    var waitedMs by mutableLongStateOf(0L)
    var playerState by mutableStateOf(Player.STATE_IDLE)
    /**
     * Starts at 85,000 ms, and this class never changes it.
     */
    var openingMs by mutableLongStateOf(85_000L)
    var openingSkipped by mutableStateOf(false)
    var playbackSpeed by mutableFloatStateOf(1.0f)
    /**
     * Zero means no pending seek, and a positive value is the target position in ms, waiting to be
     * committed.
     */
    var seekPreview by mutableLongStateOf(0L)
    var controlsFocused by mutableStateOf(false)
    var progressFocused by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string extras become empty strings, except mime, which stays null.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val mime = intent.getStringExtra(EXTRA_MIME)
        val referer = intent.getStringExtra(EXTRA_REFERER) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val vodKey = intent.getStringExtra(EXTRA_VOD_KEY) ?: ""
        val startPos = intent.getLongExtra(EXTRA_START_POS, 0L)
        val sourceName = intent.getStringExtra("source_name") ?: ""
        val autoSkipAd = intent.getBooleanExtra(EXTRA_AUTO_SKIP_AD, false)

        setContent {
            PlayerScreen(
                url = url,
                mime = mime,
                referer = referer,
                title = title,
                vodKey = vodKey,
                startPositionMs = startPos,
                sourceName = sourceName,
                autoSkipAd = autoSkipAd,
                activity = this
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val p = player
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // 万能拦截：控制条可见时优先收起，不退出视频
                if (controlsVisible) {
                    controlsVisible = false
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // 万能拦截：焦点在进度条或不在控制条上时，接管快退
                if (progressFocused && p != null) {
                    // With currentPosition 25,000 and no preview, the first press gives 15,000 and
                    // the second gives 5,000. A third press gives -5,000, which is clamped to 1,
                    // since 0 counts as no preview; key-up then seeks to the start.
                    val target = (if (seekPreview > 0) seekPreview else p.currentPosition) - 10_000
                    seekPreview = target.coerceAtLeast(1L)
                    controlsVisible = true
                    return true
                }
                // When focus is on another control, the key is left to the system so it can move
                // focus between buttons.
                if (controlsFocused) return super.onKeyDown(keyCode, event)
                p?.let {
                    val target = (if (seekPreview > 0) seekPreview else it.currentPosition) - 10_000
                    seekPreview = target.coerceAtLeast(1L)
                    controlsVisible = true
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // 万能拦截：焦点在进度条或不在控制条上时，接管快进
                if (progressFocused && p != null) {
                    val target = (if (seekPreview > 0) seekPreview else p.currentPosition) + 10_000
                    // A duration of zero or less means there is no upper clamp. For example,
                    // position 95,000 with duration 100,000 gives a target of 100,000.
                    seekPreview = target.coerceAtMost(if (p.duration > 0) p.duration else Long.MAX_VALUE)
                    controlsVisible = true
                    return true
                }
                if (controlsFocused) return super.onKeyDown(keyCode, event)
                p?.let {
                    val target = (if (seekPreview > 0) seekPreview else it.currentPosition) + 10_000
                    seekPreview = target.coerceAtMost(if (it.duration > 0) it.duration else Long.MAX_VALUE)
                    controlsVisible = true
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Up and down are always consumed, even with no player, and only reveal the
                // controls.
                controlsVisible = true
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // 万能拦截：进度条模式下，确认键提交预览跳转
                if (progressFocused && seekPreview > 0 && p != null) {
                    val target = seekPreview
                    // The preview is cleared before seeking, so the next left or right press
                    // starts from the new playback position.
                    seekPreview = 0L
                    p.seekTo(target)
                    return true
                }
                p?.let {
                    // When no preview is pending, confirm and play/pause toggle playback and keep
                    // the controls shown.
                    if (it.isPlaying) it.pause() else it.play()
                    controlsVisible = true
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val p = player
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // 松手时提交预览跳转
                if (p != null && seekPreview > 0) {
                    // Holding a key produces many key-down repeats, each of which moves
                    // seekPreview, but only this single key-up performs the seek.
                    val target = seekPreview
                    seekPreview = 0L
                    p.seekTo(target)
                    return true
                } else {
                    // The preview is cleared even when no seek is made, so a stale value cannot
                    // become the base for the next press.
                    seekPreview = 0L
                }
            }
        }
        // This is reached for every other key, and for left or right when nothing was committed.
        return super.onKeyUp(keyCode, event)
    }

}
