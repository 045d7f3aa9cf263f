package com.norsaro.app.ui

import com.norsaro.app.core.AppConfig
import com.norsaro.app.testing.Row
import com.norsaro.app.testing.Sites
import com.norsaro.app.testing.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvJobsTest {
    private var sites = Sites()

    @After fun tearDown() = sites.close()

    private fun startTv(): MainActivity {
        AppConfig.subUrl = sites.url("/api/v1/config")
        AppConfig.forceTv = true
        val activity = Ui.start(MainActivity::class.java).get()
        Ui.waitForText("今日热播")
        return activity
    }

    @Test fun sidebarEntriesReachTheirScreens() {
        startTv()
        for ((entry, shows) in listOf("直播" to "电视直播", "榜单" to "热播榜", "历史与收藏" to "观看 ", "电影" to "已加载 1 部", "搜索" to "输入关键词")) {
            Ui.click(entry)
            Ui.waitForText(shows)
        }
        Ui.click("我的")
        Ui.click("设置")
        Ui.waitForText("清除缓存")
        Ui.click("首页")
        Ui.waitForText("今日热播")
    }

    @Test fun onScreenKeyboardSearchShowsResults() {
        sites = Sites(a = (1..30).map { Row(it, "ab片$it", 1, "线|第1集\$MEDIA/$it.mp4") })
        startTv()
        Ui.click("搜索")
        Ui.click("a")
        Ui.click("b")
        Ui.waitForText("ab")
        Ui.click("搜索")
        Ui.waitForText("共 20 部")
        assertTrue(Ui.texts().contains("ab片1"))
    }

    @Test fun liveReloadFetchesThePlaylistsAgain() {
        startTv()
        Ui.click("直播")
        Ui.waitForText("新闻一台")
        val before = sites.server.requestCount
        Ui.click("重载")
        Ui.waitFor("the playlist fetched again") { sites.server.requestCount > before }
        Ui.waitForText("新闻一台")
    }
}
