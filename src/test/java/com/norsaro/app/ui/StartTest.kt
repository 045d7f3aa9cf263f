/*
 * Two smoke tests that start MainActivity against the test sites and wait for text from its first
 * screen: one as a phone, declared by a touchscreen, and one forced into the TV layout, whose
 * sidebar and home row must appear.
 */
package com.norsaro.app.ui

import com.norsaro.app.core.AppConfig
import com.norsaro.app.testing.Sites
import com.norsaro.app.testing.Ui
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val sites = Sites()

    @After fun tearDown() = sites.close()

    @Test fun phoneHomeShowsRowsFromTheSites() {
        AppConfig.subUrl = sites.url("/api/v1/config")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.hardware.touchscreen", true)
        Ui.start(MainActivity::class.java)
        // Both sites must answer before the rows are checked.
        Ui.waitForText("2 / 2 个源可用")
        Ui.waitForText("正在热播")
        Ui.waitForText("甲片")
    }

    @Test fun tvHomeShowsTheSidebar() {
        AppConfig.subUrl = sites.url("/api/v1/config")
        AppConfig.forceTv = true
        Ui.start(MainActivity::class.java)
        Ui.waitForText("电视版")
        Ui.waitForText("直播")
        Ui.waitForText("今日热播")
    }
}
