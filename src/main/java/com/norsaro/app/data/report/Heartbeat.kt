/*
 * Reports this device to the server as a JSON heartbeat every 30 seconds, carrying its identity,
 * zone, the latest injected network speed and, when set, what is playing. start works out the
 * endpoint from the subscription address, caches the identity fields and launches an IO loop that
 * posts once per interval. setPlaying and setNetSpeed only update volatile fields that each send
 * reads, and setPlaying also fires one extra out-of-band beat when the title or buffering flag
 * changes. Sends before start has run do nothing, and every failure is only logged.
 */
package com.norsaro.app.data.report

import android.content.Context
import android.os.Build
import android.util.Log
import com.norsaro.app.core.AppConfig
import com.norsaro.app.core.DeviceId
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.net.Http
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 设备心跳：每 30 秒向服务器汇报一次设备信息 +（可选）正在播放的内容。
 *
 * 设计要点
 * · 心跳地址由订阅地址推导（去掉 /config 换成 /heartbeat）；未填订阅地址时使用内置默认地址，
 *   推导不出地址则不启动。
 * · `setPlaying(...)` 在片名或缓冲状态变化时立即补发一拍，不必干等 30 s 的下一拍。
 * · 网速经 `setNetSpeed(...)` 注入，随心跳一并上报。
 * · 全程异步 + 失败静默。
 */
object Heartbeat {
    private const val TAG = "NorsaroHeartbeat"
    private const val INTERVAL_MS = 30_000L

    private var job: Job? = null
    private var scope: CoroutineScope? = null

    // 基础标识（start 时算定）
    private var deviceId: String = ""
    private var deviceName: String = ""
    private var appVersion: String = "1.0.0"
    private var zone: String = "video"
    private var endpoint: String = ""

    // 动态状态（随时更新；心跳只读取最新值）
    data class Playing(
        val vodName: String,
        val sourceName: String = "",
        val positionSec: Long = 0,
        val durationSec: Long = 0,
        val buffering: Boolean = false,
    )
    /**
     * Written from the player's thread and read from IO coroutines, so volatile makes each beat
     * see the newest value.
     */
    @Volatile private var playing: Playing? = null
    @Volatile private var netSpeedKbps: Int = 0   // 最近一次注入的网速（kbps）

    /** 启动心跳（幂等）。仅当能推导出心跳地址时才真正上报。 */
    fun start(context: Context, zone: Zone) {
        val ctx = context.applicationContext
        // Zone is updated before the early-return branch below, so even a repeat start sends the
        // new zone in its extra beat.
        this.zone = if (zone == Zone.VIP) "vip" else "video"
        val sub = AppConfig.subUrl.ifBlank { "http://sub.example/api/v1/config" }
        val ep = deriveHeartbeatUrl(sub)
        if (ep.isBlank()) { Log.w(TAG, "无服务器地址，心跳不启动"); return }
        // 已在跑同地址且协程存活 → 只补发一拍（含最新 playing/zone）
        if (job?.isActive == true && endpoint == ep && scope != null) {
            beatAsync()
            return
        }
        // Cancels any old loop first, so a changed endpoint never leaves a second loop posting to
        // the previous address.
        stop()
        endpoint = ep
        deviceId = DeviceId.get(ctx)
        deviceName = buildDeviceName()
        appVersion = appVersionOf(ctx)

        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        job = s.launch {
            while (isActive) {
                beatOnce()
                delay(INTERVAL_MS)
            }
        }
        Log.i(TAG, "心跳已启动 → $endpoint (设备 $deviceName / $deviceId / zone=${this.zone})")
    }

    /** 停止心跳。 */
    fun stop() {
        job?.cancel(); job = null; scope = null
    }

    /** 更新播放状态；片名或缓冲状态变化时立即补发一拍。 */
    fun setPlaying(p: Playing?) {
        // Null to Playing("A"), "A" to "B", or a buffering flip counts as a change; a
        // position-only update of "A" does not, and waits for the regular beat.
        val changed = playing?.vodName != p?.vodName || playing?.buffering != p?.buffering
        playing = p
        if (changed) beatAsync()   // 状态变化即时上报；位置/时长仅靠常规心跳携带即可
    }

    /** 注入本次网速（kbps），非正值忽略。 */
    fun setNetSpeed(kbps: Int) {
        // A zero or negative reading keeps the last good speed rather than reporting 0.
        if (kbps > 0) netSpeedKbps = kbps
    }

    /** 清掉 playing。 */
    fun clearPlaying() = setPlaying(null)

    // ---------- 内部 ----------

    private fun beatAsync() {
        // deviceId is filled only after start succeeds, so state changes before start send
        // nothing.
        val ep = endpoint; if (ep.isBlank() || deviceId.isBlank()) return
        CoroutineScope(Dispatchers.IO).launch { send(ep) }
    }

    private suspend fun beatOnce() {
        val ep = endpoint; if (ep.isBlank()) return
        send(ep)
    }

    private fun send(ep: String) {
        try {
            val body = JSONObject().apply {
                put("deviceId", deviceId)
                put("deviceName", deviceName)
                put("appVersion", appVersion)
                put("zone", zone)
                put("netSpeedKbps", netSpeedKbps)
                // When nothing is playing, the "playing" key is left out entirely rather than sent
                // as null.
                playing?.let { p ->
                    put("playing", JSONObject().apply {
                        put("vodName", p.vodName)
                        put("sourceName", p.sourceName)
                        put("position", p.positionSec)
                        put("duration", p.durationSec)
                        put("buffering", p.buffering)
                    })
                }
            }.toString()
            // A null response or an exception is only logged; there is no retry, and the next beat
            // comes on the normal interval.
            val resp = Http.postJson(ep, body)
            if (resp == null) Log.d(TAG, "心跳未响应")
        } catch (e: Exception) {
            Log.d(TAG, "心跳失败: ${e.message}")
        }
    }

    /** 由订阅地址推导心跳地址。*/
    private fun deriveHeartbeatUrl(subUrl: String): String {
        val s = subUrl.trim()
        if (s.isBlank()) return ""
        return when {
            // "x/api/v1/config" becomes "x/api/v1/heartbeat".
            s.endsWith("/config") -> s.dropLast("/config".length) + "/heartbeat"
            // "x/api/v1/sub?id=1" is cut at "/api/v1/" and becomes "x/api/v1/heartbeat".
            s.contains("/api/v1/") -> s.substringBefore("/api/v1/") + "/api/v1/heartbeat"
            else -> s.substringBefore("/api").trimEnd('/') + "/api/v1/heartbeat"
        }
    }

    private fun buildDeviceName(): String {
        val m = Build.MODEL.orEmpty()
        val b = Build.BRAND.orEmpty().replaceFirstChar { it.uppercase() }
        // Builds "Brand Model" with the brand's first letter capitalised, falls back to a fixed
        // name when both are empty, and caps the result at 40 characters.
        return "$b $m".trim().ifBlank { "视界设备" }.take(40)
    }

    @Suppress("DEPRECATION")
    private fun appVersionOf(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0.0"
    } catch (e: Exception) { "1.0.0" }
}
