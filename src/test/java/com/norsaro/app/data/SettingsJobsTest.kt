/*
 * Tests the update check, APK download and install hand-off, local site management and the
 * playback self-test against a fresh Sites server, with AppConfig.subUrl pointing at it. offer
 * replaces the app-config route, so each check sees the version the test sets. Site changes are
 * written locally, then SourceManager.load is called to show that the next load sees them.
 */
package com.norsaro.app.data

import android.content.Intent
import com.norsaro.app.App
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.admin.SiteStore
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.data.update.ApkInstaller
import com.norsaro.app.data.update.UpdateChecker
import com.norsaro.app.debug.SelfTest
import com.norsaro.app.testing.Sites
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var sites: Sites
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun setUp() {
        sites = Sites()
        AppConfig.subUrl = sites.url("/api/v1/config")
    }

    @After fun tearDown() = sites.close()

    /**
     * Replaces the app-config answer with an update of the given code, named 1.0.<code>, whose url
     * is /u.apk on this server.
     */
    private fun offer(code: Int) {
        sites.routes["/api/v1/app/config"] = Sites.json(
            """{"update":{"latestCode":$code,"latestName":"1.0.$code","url":"${sites.url("/u.apk")}"}}""")
    }

    @Test fun updateIsFoundOnlyWhenTheServerOffersANewerVersion() = runBlocking {
        offer(4)
        assertEquals("1.0.4", UpdateChecker.check(AppConfig.serverRoot)!!.latestName)
        offer(3)
        // Code 3 is not newer than the app's own version, so no update is found. An unreachable
        // root or an empty root also gives null.
        assertNull(UpdateChecker.check(AppConfig.serverRoot))
        assertNull(UpdateChecker.check("http://127.0.0.1:9"))
        assertNull(UpdateChecker.check(""))
    }

    @Test fun apkIsDownloadedWithProgressAndHandedToTheInstaller() = runBlocking {
        // The APK is 40 000 bytes. The callback's third argument is a percentage, whose last value
        // must be 100.
        sites.routes["/u.apk"] = MockResponse().setBody(Buffer().write(ByteArray(40_000) { 7 }))
        val progress = mutableListOf<Int>()
        val file = ApkInstaller.download(app, sites.url("/u.apk")) { _, _, p -> progress += p }!!
        assertEquals(40_000L, file.length())
        assertEquals(100, progress.last())
        // Granting install permission on the shadow package manager makes canInstall true. install
        // then starts a view intent for the file through the app's file provider, with the APK
        // MIME type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(ApkInstaller.canInstall(app))
        ApkInstaller.install(app, file)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.norsaro.app.fileprovider/apk/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test fun aFailedDownloadLeavesNoFile() = runBlocking {
        // A 404 download returns null and leaves no apk/update.apk, the file that the install URI
        // points at.
        assertNull(ApkInstaller.download(app, sites.url("/missing.apk")) { _, _, _ -> })
        assertTrue(!java.io.File(app.filesDir, "apk/update.apk").exists())
    }

    @Test fun sitesAreManagedInTheLocalConfigAndTheNextLoadSeesThem() = runBlocking {
        // Without local changes, the list comes from the subscription's sites a and b.
        assertEquals(listOf("a", "b"), SiteStore.list(app).map { it.key })
        SiteStore.add(app, "新站", sites.url("/b/api.php/provide/vod"), "video", 0)
        val added = SiteStore.list(app).last()
        // The given api gets a trailing slash, and a new site starts enabled (1).
        assertEquals("新站 ${sites.url("/b/api.php/provide/vod/")} 1", "${added.name} ${added.api} ${added.enabled}")
        assertEquals(0, SiteStore.toggle(app, SiteStore.list(app).first()).enabled)
        SiteStore.delete(app, SiteStore.list(app)[1])
        // Deleting index 1 removed 乙站. 甲站 stays, disabled by the toggle, and after the reload
        // below the only VIDEO provider is 新站.
        assertEquals(listOf("甲站" to 0, "新站" to 1), SiteStore.list(app).map { it.name to it.enabled })
        SourceManager.load(app)
        assertEquals(listOf("新站"), SourceManager.providers(com.norsaro.app.data.model.Zone.VIDEO).map { it.siteName })
        // restore drops the local changes and gives back the subscription's a and b.
        assertEquals(listOf("a", "b"), SiteStore.restore(app).map { it.key })
    }

    @Test fun selfTestFindsSomethingToPlay() = runBlocking {
        SourceManager.load(app)
        val target = SelfTest.run(app)!!
        // The target is 甲片's first episode in 电影, from the first row of site a, and its URL is
        // /media/1.mp4 on this server.
        assertEquals("甲片 第1集 电影", "${target.vodName} ${target.epName} ${target.level}")
        assertEquals(sites.url("/media/1.mp4"), target.url)
    }
}
