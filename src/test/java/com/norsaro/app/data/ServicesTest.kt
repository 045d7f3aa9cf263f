/*
 * Exercises the app's network and storage services against a fresh Sites server per test: live
 * playlists, favourites and history, the local admin HTTP server, remote config, weather, server
 * health and the heartbeat. setUp registers the app-config, weather and heartbeat routes and
 * points AppConfig.subUrl at the server, which is how the services under test find it. tearDown
 * stops the heartbeat before closing the server, so no timed post outlives the test. The services
 * keep process-wide state, so some assertions depend on values left by an earlier step of the same
 * test.
 */
package com.norsaro.app.data

import com.norsaro.app.App
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.admin.AdminServer
import com.norsaro.app.data.live.LiveManager
import com.norsaro.app.data.live.M3uParser
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.local.LocalStore
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.remote.RemoteConfigManager
import com.norsaro.app.data.report.Heartbeat
import com.norsaro.app.data.report.ServerHealth
import com.norsaro.app.data.report.WeatherClient
import com.norsaro.app.testing.Sites
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private lateinit var sites: Sites
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun setUp() {
        sites = Sites(extra = mapOf(
            "/api/v1/app/config" to Sites.json("""{"announce":"新公告","switches":{"ad":false},"update":{"latestCode":9}}"""),
            "/api/v1/weather" to Sites.json("""{"data":{"supported":true,"temp":"21","type":"晴","quality":"优"}}"""),
            "/api/v1/heartbeat" to Sites.json("{}"),
        ))
        AppConfig.subUrl = sites.url("/api/v1/config")
    }

    @After fun tearDown() { Heartbeat.stop(); sites.close() }

    @Test fun playlistsParseIntoGroupsWithoutRepeats() = runBlocking {
        // The missing playlist answers 404 while the other still loads. Of its five entries, the
        // repeated 电影台 is dropped, which leaves 4.
        assertEquals(4, LiveManager.load(listOf(sites.url("/live.m3u"), sites.url("/missing.m3u"))))
        // An entry without group-title, such as the bare URL line, goes to 未分组, and groups keep
        // the order in which they were first seen.
        assertEquals(listOf("新闻" to 2, "影视" to 1, "未分组" to 1), LiveManager.allGroups().map { it.first to it.second.size })
        // An entry with no #EXTINF takes its name from the last path segment of its URL.
        assertEquals("bare.m3u8", LiveManager.all().last().name)
        assertEquals(listOf("新闻一台"), LiveManager.search("一台").map { it.name })
        // Other # lines such as #EXTVLCOPT, and lines that are not URLs, are skipped. The second
        // entry has an empty title after the comma, so it is named 'b' from its URL, not T from
        // tvg-name.
        val parsed = M3uParser.parse("#EXTINF:-1,A\n#EXTVLCOPT:x\nhttp://a\n#EXTINF:-1 tvg-name=\"T\",\nnot-a-url\nhttp://b\n")
        assertEquals(listOf("A" to "http://a", "b" to "http://b"), parsed.map { it.name to it.url })
        // A load in which every playlist fails returns 0 and sets lastError, yet count() shows
        // that the four channels already loaded are kept.
        assertEquals(0, LiveManager.load(listOf(sites.url("/missing.m3u"))))
        assertEquals("直播源拉取失败", LiveManager.lastError)
        assertEquals(4, LiveManager.count())
    }

    @Test fun favouritesAndHistorySurviveAReload() {
        val vod = Vod(zone = Zone.VIP, siteKey = "a", id = "1", name = "甲片")
        // toggle returns true when it adds the favourite and false when it removes it.
        assertTrue(FavoriteStore.toggle(vod))
        HistoryStore.add(vod, "第2集", epIndex = 1)
        // 510 000 ms of 900 000 is 8 min 30 s, which shows as 08:30 after the episode name.
        HistoryStore.saveProgress(vod.key, 510_000, 900_000)
        val favs = LocalStore.loadFavorites()
        assertEquals(Zone.VIP, favs.single().vod.toVod().zone)
        val his = LocalStore.loadHistory().single()
        assertEquals("看到 第2集 08:30", his.progressText())
        assertEquals(510_000L, HistoryStore.progressOf(vod.key))
        assertFalse(FavoriteStore.toggle(vod))
        assertTrue(LocalStore.loadFavorites().isEmpty())
        HistoryStore.clear()
    }

    @Test fun adminPageServesAndSavesTheConfig() {
        // Binding port 0 gets a free port from the system; the socket is closed again so the admin
        // server can take the port.
        val port = ServerSocket(0).use { it.localPort }
        val admin = AdminServer(app, port).apply { start() }
        fun call(method: String, path: String, body: String? = null, token: String = admin.token): Pair<Int, String> {
            // Before each request the port is probed with plain connections, sleeping 50 ms after
            // each failed attempt, to give the server time to start accepting.
            repeat(50) { runCatching { java.net.Socket("127.0.0.1", port).close(); return@repeat }; Thread.sleep(50) }
            val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("X-Admin-Token", token)
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
            // Replies of 400 and above carry their body on the error stream, so the body is read
            // from there.
            return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        }
        try {
            assertTrue(call("GET", "/").second.contains("管理后台"))
            assertTrue(call("GET", "/api/config").second.contains("\"sites\""))
            assertEquals("{\"ok\":false,\"msg\":\"JSON 格式错误\"}", call("POST", "/api/config", "{bad").second)
            assertEquals("{\"ok\":true}", call("POST", "/api/config", "{\"sites\":[]}").second)
            assertEquals("{\"sites\":[]}", call("GET", "/api/config").second)
            // With an empty token the save is refused with 403, and the next check shows that the
            // file still holds the earlier save.
            assertEquals(403, call("POST", "/api/config", "{\"sites\":[1]}", token = "").first)
            assertEquals("{\"sites\":[]}", admin.localFile.readText())
            // After a save, the info reports that the config comes from the local file.
            assertTrue(call("GET", "/api/info").second.contains("\"version\":\"1.0.2\",\"code\":3,\"fromLocal\":true"))
            call("POST", "/api/reset")
            assertFalse(admin.localFile.exists())
            assertEquals(404, call("GET", "/nothing").first)
        } finally { admin.stop() }
    }

    @Test fun remoteConfigAndWeatherComeFromTheServer() = runBlocking {
        // The server is fresh, so the first recorded request below is this refresh, which sends
        // the token as a query parameter.
        assertEquals(9, RemoteConfigManager.refresh(sites.root, "tok")!!.update!!.latestCode)
        assertEquals("新公告", RemoteConfigManager.announce())
        // switch returns the server's value where one is present and the given default otherwise.
        assertFalse(RemoteConfigManager.switch("ad", true))
        assertTrue(RemoteConfigManager.switch("absent", true))
        assertEquals("/api/v1/app/config?token=tok", sites.server.takeRequest().path)
        // An unreachable root gives null, and the announcement from the earlier refresh is kept.
        assertEquals(null, RemoteConfigManager.refresh("http://127.0.0.1:9"))
        assertEquals("新公告", RemoteConfigManager.announce())

        WeatherClient.saveCity(app, "上海")
        WeatherClient.refresh(force = true)
        assertEquals("21 晴 优", "${WeatherClient.temp} ${WeatherClient.type} ${WeatherClient.quality}")
        // The weather refresh is the next recorded request, and it carries the saved city.
        assertEquals("上海", sites.server.takeRequest().requestUrl!!.queryParameter("city"))
    }

    @Test fun weatherKeepsItsValueWhenTheCityIsUnsupported() = runBlocking {
        // A second server whose weather answer says the city is unsupported, so WeatherClient must
        // keep whatever temperature it already had.
        val other = Sites(extra = mapOf("/api/v1/weather" to Sites.json("""{"data":{"supported":false}}""")))
        AppConfig.subUrl = other.url("/api/v1/config")
        val before = WeatherClient.temp
        WeatherClient.refresh(force = true)
        assertEquals(before, WeatherClient.temp)
        other.close()
    }

    @Test fun healthIsOkSlowOrDownByTheReplyTime() {
        fun assertStatusWith(reply: MockResponse?, expected: ServerHealth.Status) {
            val s = Sites(extra = reply?.let { mapOf("/api/v1/health" to it) } ?: emptyMap())
            AppConfig.subUrl = s.url("/api/v1/config")
            // The app's 15 s poller, started by an earlier test, may write a probe of an earlier
            // server meanwhile, so the probe is tried up to three times.
            var got: ServerHealth.Status? = null
            repeat(3) {
                if (got == expected) return@repeat
                ServerHealth.refreshNow()
                // Waits up to 5 s for the probe to reach this server, then 1 s for the status to
                // be updated from the reply.
                s.server.takeRequest(5, TimeUnit.SECONDS)
                Thread.sleep(1_000)
                got = ServerHealth.status
            }
            s.close()
            assertEquals(expected, got)
        }
        assertStatusWith(Sites.json("{}"), ServerHealth.Status.OK)
        // A 700 ms header delay counts as SLOW. With no health route the server answers 404, which
        // counts as DOWN.
        assertStatusWith(Sites.json("{}").setHeadersDelay(700, TimeUnit.MILLISECONDS), ServerHealth.Status.SLOW)
        assertStatusWith(null, ServerHealth.Status.DOWN)
    }

    @Test fun heartbeatPostsTheDeviceAndWhatIsPlaying() {
        Heartbeat.start(app, Zone.VIP)
        // start posts at once, before anything is playing, so the first body has the zone in lower
        // case and no playing object.
        val first = sites.server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/heartbeat", first.path)
        val body = first.body.readUtf8()
        assertTrue(body.contains("\"zone\":\"vip\"") && body.contains("\"appVersion\":\"1.0.2\"") && !body.contains("playing"))
        Heartbeat.setPlaying(Heartbeat.Playing("甲片", "甲站", 12, 100))
        // setPlaying leads to another post within 5 s, and that post includes the playing item
        // with its position and duration.
        val second = sites.server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(second.contains("\"playing\":{\"vodName\":\"甲片\",\"sourceName\":\"甲站\",\"position\":12,\"duration\":100"))
    }
}
