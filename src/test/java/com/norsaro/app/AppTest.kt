package com.norsaro.app

import org.robolectric.RuntimeEnvironment
import coil.ImageLoaderFactory
import com.norsaro.app.core.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsThroughTheManifestAndSetsUpConfig() {
        val app = RuntimeEnvironment.getApplication() as App
        assertSame(app, App.instance)
        // AppConfig.init ran: its preference-backed defaults read without throwing.
        assertEquals(AppConfig.DEFAULT_SUB_URL, AppConfig.subUrl)
        assertEquals("http://media.example", AppConfig.serverRoot)
        // The admin server is off by default, and Coil takes its image loader from the App.
        assertNull(app.admin)
        assert((app as ImageLoaderFactory).newImageLoader().components.decoderFactories.isNotEmpty())
        assertEquals("视界", app.getString(R.string.app_name))
    }
}
