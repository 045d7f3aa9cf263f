/*
 * Drives PlayerActivity under Robolectric on real media files served by Sites. It checks that an
 * MP4 and an HLS playlist load, that D-pad keys move a seek preview that is committed on key
 * release, that the centre key toggles playback, and that leaving saves progress to history. open
 * goes through PlayerActivity.start, takes the intent it launched from the shadow application and
 * starts the activity with that intent, so each test uses the same launch path. Tests wait until
 * duration is known before touching the player.
 */
package com.norsaro.app.player

import android.view.KeyEvent
import androidx.media3.common.Player
import com.norsaro.app.App
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.model.Vod
import com.norsaro.app.testing.Sites
import com.norsaro.app.testing.Ui
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Reads the file from ../stubs relative to the working directory and serves it with the given
     * Content-Type.
     */
    private fun file(type: String, name: String) = MockResponse().setHeader("Content-Type", type)
        .setBody(Buffer().write(File("../stubs/server/data/media/$name").readBytes()))
    private val sites = Sites(extra = mapOf("/media/v.mp4" to file("video/mp4", "sample.mp4"),
        "/media/hls/index.m3u8" to file("application/vnd.apple.mpegurl", "hls/index.m3u8"),
        "/media/hls/ad.ts" to file("video/mp2t", "hls/ad.ts"), "/media/hls/main.ts" to file("video/mp2t", "hls/main.ts")))
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val vod = Vod(siteKey = "a", id = "9", name = "测试片")

    @After fun tearDown() = sites.close()

    private fun open(startMs: Long = 0, path: String = "/media/v.mp4") = run {
        PlayerActivity.start(app, sites.url(path), null, "", "测试片 · 第1集", vod.key, startMs, "甲站")
        val intent = shadowOf(app).nextStartedActivity
        Ui.start(PlayerActivity::class.java, intent)
    }

    @Test fun startPreparesTheUrlAndShowsTheTitle() {
        val activity = open().get()
        Ui.waitForText("测试片 · 第1集")
        val player = activity.player!!
        assertEquals(sites.url("/media/v.mp4"), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        Ui.waitFor("the player to read the file") { activity.duration > 0 }
        // Duration is cut to whole seconds, so the sample must be at least 6 s and under 7 s long.
        assertEquals(6000, activity.duration / 1000 * 1000)
        assertTrue(activity.playerState == Player.STATE_READY || activity.playerState == Player.STATE_BUFFERING)
    }

    @Test fun hlsPlaylistStartsPlaying() {
        val activity = open(path = "/media/hls/index.m3u8").get()
        Ui.waitFor("the player to read the playlist") { activity.duration > 0 && activity.player!!.isPlaying }
        // The playlist's duration, in whole seconds, is 7.
        assertEquals(7, activity.duration / 1000)
        assertEquals(null, activity.errorMsg)
    }

    @Test fun dpadSeeksThroughThePreviewAndCentreTogglesPlayback() {
        val activity = open().get()
        Ui.waitFor("the player to read the file") { activity.duration > 0 }
        // The test starts at 1 s. Left key-down only sets the preview, and the seek happens on
        // key-up, which brings the position below 1 s.
        activity.player!!.seekTo(1_000)
        Ui.idle(100)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(1L, activity.seekPreview)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(activity.player!!.currentPosition < 1_000)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        val preview = activity.seekPreview
        // Right key-down moves the preview to between 5 and 6 s. fmt prints it as m:ss, so 5 400
        // gives '0:05'.
        assertTrue(preview in 5_000..6_000)
        assertEquals("0:0${preview / 1000}", fmt(preview))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Key-up clears the preview to 0 and seeks to the previewed time, within 1 ms.
        assertEquals(0L, activity.seekPreview)
        assertTrue(kotlin.math.abs(preview - activity.player!!.currentPosition) <= 1)
        val wasPlaying = activity.player!!.isPlaying
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(!wasPlaying, activity.player!!.playWhenReady)
        // Hours are shown when present: 3 661 000 ms is 1 h 1 min 1 s.
        assertEquals("1:01:01", fmt(3_661_000))
    }

    @Test fun backClosesAndLeavingSavesTheProgress() {
        // A history entry is added first, so leaving has a record to update.
        HistoryStore.add(vod, "第1集")
        val controller = open(startMs = 2_000)
        val activity = controller.get()
        Ui.waitFor("the player to read the file") { activity.duration > 0 }
        // The first back only hides the controls; the second finishes the activity.
        Ui.key(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.controlsVisible)
        Ui.key(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        // After the lifecycle reaches destroy, the saved position is at least the 2 s start, the
        // saved duration matches, and the player is released.
        controller.pause().stop().destroy()
        Ui.idle(100)
        val saved = HistoryStore.all().first { it.vod.key == vod.key }
        assertTrue(saved.positionMs >= 2_000)
        assertEquals(activity.duration, saved.durationMs)
        assertEquals(null, activity.player)
    }
}
