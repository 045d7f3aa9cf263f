/*
 * Drives the TV layout of MainActivity with D-pad presses from a simulated remote, checking where
 * focus lands and which screen each press reaches. Every test starts through startTv, which forces
 * the TV layout, waits for the home row and hands focus to the Compose screen so that key presses
 * move it. Tests needing more videos than the default data replace sites before calling startTv,
 * since startTv reads its URL, and then check paging by scrolling past the first page.
 */
package com.norsaro.app.ui

import com.norsaro.app.core.AppConfig
import com.norsaro.app.testing.Row
import com.norsaro.app.testing.Sites
import com.norsaro.app.testing.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV layout driven by a remote: U, D, L, R move focus, C is the centre key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvJobsTest {
    /**
     * A var so a test can swap in its own data before startTv; tearDown closes whichever one is
     * current then.
     */
    private var sites = Sites()
    private lateinit var tv: MainActivity

    @After fun tearDown() = sites.close()

    private fun startTv() {
        AppConfig.subUrl = sites.url("/api/v1/config")
        AppConfig.forceTv = true
        tv = Ui.start(MainActivity::class.java).get()
        Ui.waitForText("今日热播")
        Ui.remote(tv)
    }

    private fun press(keys: String) = Ui.keys(tv, keys)

    /** Thirty videos on site a, so lists run past a page of 20. */
    private fun thirty() = Sites(a = (1..30).map { Row(it, "ab片$it", 1, "线|第1集\$MEDIA/$it.mp4") })

    @Test fun homeHoldsFocusAtStartAndLeftReturnsToTheSidebar() {
        startTv()
        // Focus starts on the sidebar's home entry.
        assertEquals("首页", Ui.focused())
        press("DR")
        Ui.waitForText("电视直播")
        press("L")
        // After moving into the live screen, a single left press brings focus back to the home
        // entry.
        assertEquals("首页", Ui.focused())
        Ui.waitForText("今日热播")
        press("DUC")
        Ui.waitForText("今日热播")
    }

    @Test fun liveReloadFetchesThePlaylistsAgain() {
        startTv()
        press("D")
        Ui.waitForText("新闻一台")
        press("RRURR")
        // Checks the key path reached the reload button before pressing it.
        assertEquals("重载", Ui.focused())
        val before = sites.server.requestCount
        press("C")
        Ui.waitFor("the playlist fetched again") { sites.server.requestCount > before }
        Ui.waitForText("新闻一台")
    }

    @Test fun rankShowsItsSortTabsAndOpensADetail() {
        startTv()
        press("DD")
        Ui.waitForText("热播榜")
        assertTrue(Ui.texts().containsAll(listOf("新剧榜", "好评榜")))
        // R moves into the list and C opens the focused item, whose detail shows its play lines.
        press("RC")
        Ui.waitForText("播放线路")
    }

    @Test fun historyShowsTheWatchedList() {
        startTv()
        press("DDDC")
        Ui.waitForText("观看 ")
    }

    @Test fun profileLeadsToSettings() {
        startTv()
        press("DDDD")
        Ui.waitForText("设备码")
        press("RDC")
        Ui.waitForText("清除缓存")
    }

    @Test fun onScreenKeyboardSearchPagesOnScrolling() {
        // Replaced before startTv so the app's config points at the thirty-video data.
        sites = thirty()
        startTv()
        press("DDDDD")
        Ui.waitForText("输入关键词")
        // Up to the back chip, down to a; a, b, then along the top row and up to the search key.
        press("RUUUUUDCRC")
        Ui.waitForText("ab")
        // Twelve steps right along the keyboard's top row, then up, must land on the search key.
        press("R".repeat(12) + "U")
        assertEquals("搜索", Ui.focused())
        press("C")
        Ui.waitForText("ab片1")
        // Twenty presses down scroll past the first page of 20 results, so the 21st appears only
        // once the next page has loaded.
        press("D".repeat(20))
        Ui.waitForText("ab片21")
    }

    @Test fun categoriesOpenAndPageOnScrolling() {
        // Page 2 holds nothing of the chosen area, so only page 3 adds to the list.
        sites = Sites(a = (1..45).map { Row(it, "ab片$it", 1, "线|第1集\$MEDIA/$it.mp4", area = if (it in 21..40) "美国" else "大陆") })
        startTv()
        press("DDDDDDD")
        Ui.waitForText("国产剧")
        press("U")
        // Before any filter, the first page of 20 of the 45 has loaded.
        Ui.waitForText("已加载 20 部")
        // Rows 1 to 20 are all 大陆, so the filtered list still holds 20.
        Ui.click("大陆")
        press("RD")
        // Scrolling down loads the following pages: 20 from page 1, none from page 2, whose rows
        // 21 to 40 are 美国, and 5 from page 3 with rows 41 to 45, which is 25 in all.
        Ui.waitForText("已加载 25 部")
    }

    @Test fun sidebarEntriesReachTheirScreensByClick() {
        startTv()
        // Each sidebar entry is clicked rather than reached by key; 电影 shows a count of one from
        // the default data.
        for ((entry, shows) in listOf("直播" to "电视直播", "榜单" to "热播榜", "历史与收藏" to "观看 ", "电影" to "已加载 1 部", "搜索" to "输入关键词")) {
            Ui.click(entry)
            Ui.waitForText(shows)
        }
        // Settings is reached through the profile screen, not straight from the sidebar.
        Ui.click("我的")
        Ui.click("设置")
        Ui.waitForText("清除缓存")
        Ui.click("首页")
        Ui.waitForText("今日热播")
    }
}
