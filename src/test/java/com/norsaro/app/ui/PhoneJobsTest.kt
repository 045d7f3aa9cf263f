/*
 * Drives the phone layout of MainActivity through its Compose semantics against the test sites,
 * using Ui to click, type and wait for text. Each test starts from the home screen once both sites
 * have answered. Player launches are read from Robolectric's record of started activities, and the
 * favourite, history and cache stores are checked directly after the screens act on them.
 */
package com.norsaro.app.ui

import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.cache.MemoryCache
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.player.PlayerActivity
import com.norsaro.app.testing.Sites
import com.norsaro.app.testing.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneJobsTest {
    private val sites = Sites()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun startPhoneHome() {
        // Set before the activity starts, so the app reads its config from the test sites.
        AppConfig.subUrl = sites.url("/api/v1/config")
        // Declares a touchscreen; the TV tests set AppConfig.forceTv instead.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", true)
        // MemoryCache is reached through its class, so its entries outlast a test in this JVM;
        // clearing here lets the settings test count exactly the entries made since this start.
        MemoryCache.clearAll()
        Ui.start(MainActivity::class.java)
        // Every test begins from this point: home has loaded and both sites have answered.
        Ui.waitForText("2 / 2 个源可用")
    }

    @After fun tearDown() = sites.close()

    /**
     * Pops the next started activity rather than peeking, so each call checks a later launch; it
     * fails unless that launch is the player.
     */
    private fun startedPlayer() = shadowOf(app).nextStartedActivity.also {
        assertEquals(PlayerActivity::class.java.name, it.component!!.className)
    }

    @Test fun searchShowsResultsAndKeepsTheWordInHistory() {
        Ui.click("搜索播放内容")
        Ui.type("共有")
        Ui.click("搜索")
        Ui.waitForText("共 2 部")
        // Ui.type sets the first field's whole text, so this replaces the earlier word rather than
        // appending to it.
        Ui.type("无此片")
        Ui.click("搜索")
        Ui.waitForText("搜索历史")
        // Both searched words are kept, including the one that found nothing.
        assertTrue(Ui.texts().containsAll(listOf("无此片", "共有")))
    }

    @Test fun categoryChosenOnHomeOpensWithItsGrid() {
        Ui.click("剧集")
        Ui.waitForText("← 剧集")
        Ui.waitForText("共有片")
        // 甲片 is shown on home, so its absence here shows the grid holds only this category's
        // videos.
        assertTrue(Ui.texts().none { it == "甲片" })
    }

    @Test fun bannerOpensTheDetail() {
        // Three copies mean the banner and both rows have loaded; first = true then clicks the
        // earliest in tree order, which the test takes as the banner.
        Ui.waitFor("the banner over the two rows") { Ui.texts().count { it == "甲片" } == 3 }
        Ui.click("甲片", first = true)
        Ui.waitForText("线路甲 (2集)")
    }

    @Test fun detailFavouritesAndPlaysFromItsLines() {
        Ui.click("甲片")
        Ui.waitForText("线路甲 (2集)")
        Ui.click("收藏")
        Ui.waitForText("已收藏")
        assertTrue(FavoriteStore.isFav("a:1"))
        Ui.click("第2集")
        // Peeks without consuming the launch, so startedPlayer below still finds it.
        Ui.waitFor("the player to start") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(sites.url("/media/2.m3u8"), startedPlayer().getStringExtra("url"))
        // The newest history entry records the episode just started.
        assertEquals("第2集", HistoryStore.all().first().epName)
        Ui.click("← 返回")
        Ui.click("我的")
        Ui.click("观看历史")
        Ui.waitForText("继续观看")
        Ui.waitForText("看到 第2集")
    }

    @Test fun liveReloadsAndPlaysAChannel() {
        Ui.click("直播")
        Ui.idle(2000)
        // Printed before waiting, so a failure of the next wait still leaves the screen's
        // semantics tree in the output.
        println("DUMP\n" + Ui.dump())
        Ui.waitForText("新闻一台")
        // Any rise past this count proves the reload went back to the server.
        val before = sites.server.requestCount
        Ui.click("重载")
        Ui.waitFor("the playlist fetched again") { sites.server.requestCount > before }
        Ui.click("电影台")
        // No wait is needed here: Ui.click idles 200 ms after clicking, and startedPlayer fails if
        // no launch was recorded.
        assertEquals(sites.url("/media/f.m3u8"), startedPlayer().getStringExtra("url"))
    }

    @Test fun settingsClearTheCacheAndProfileRunsTheSelfTest() {
        Ui.click("我的")
        Ui.waitForText("设备码")
        Ui.click("运行全链路自测")
        Ui.waitForText("完成 ")
        Ui.click("设置")
        // One home entry has been cached since the cache was cleared in setup.
        Ui.waitForText("首页1")
        Ui.click("清除缓存")
        Ui.waitForText("已清除")
        // After clearing, all four counters read zero.
        assertEquals("搜索0 首页0 详情0 播放0", MemoryCache.stats())
    }
}
