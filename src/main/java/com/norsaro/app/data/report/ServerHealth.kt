/*
 * Probes the server's /api/v1/health endpoint and publishes the result as Compose state that the
 * UI can observe. start runs a single daemon thread that checks every 15 seconds, and refreshNow
 * runs one extra check on its own thread. Each check derives a base URL from the subscription
 * address, times a GET request, and maps a 2xx response time onto OK, SLOW or DOWN.
 */
package com.norsaro.app.data.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norsaro.app.core.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 服务器连通性探针（驱动角标显示「服务器连接正常 / 较慢 / 未连接」）。
 *
 * 探的是由订阅地址推导出的服务器 `/api/v1/health` 接口。
 *
 * 判定（基于一次探测的耗时 + 是否成功）：
 *   · ≤ 400 ms → 【绿】服务器连接正常
 *   · 400 ms < 耗时 ≤ 1500 ms → 【黄】服务器连接较慢
 *   · > 1500 ms / 失败 / 超时 → 【红】未连接服务器
 *
 * 全程异步、失败静默。App 级单例，后台轮询（15 s/次）。
 */
object ServerHealth {

    enum class Status(val label: String) {
        OK("服务器连接正常"),
        SLOW("服务器连接较慢"),
        DOWN("未连接服务器"),
        UNKNOWN("正在检测…"),
    }

    /** 当前状态（Compose 可直接观察，角标自动刷新）。 */
    var status: Status by mutableStateOf(Status.UNKNOWN)
        private set

    /** 最近一次探测的往返毫秒（DOWN 时为 0）。 */
    var latencyMs: Int by mutableStateOf(0)
        private set

    private const val SLOW_MS = 400          // ≤ 此值算「正常」
    private const val DEAD_MS = 1500         // > 此值 或 失败 算「未连接」
    private const val INTERVAL_MS = 15_000L  // 探测间隔（15 秒）
    private const val CONNECT_TIMEOUT = 4_000
    private const val READ_TIMEOUT = 5_000

    /**
     * Guards start so that repeated calls never spawn a second polling thread.
     */
    @Volatile private var started = false

    /** 启动后台轮询（幂等）。失败静默。 */
    fun start() {
        if (started) return
        started = true
        thread(isDaemon = true, name = "server-health") {
            while (true) {
                check()
                // An interrupt during the sleep ends the polling loop for good.
                try { Thread.sleep(INTERVAL_MS) } catch (_: InterruptedException) { break }
            }
        }
    }

    /** 手动立刻再测一次。 */
    fun refreshNow() {
        thread(isDaemon = true, name = "server-health-now") { check() }
    }

    private fun check() {
        // "x/api/v1/config" yields "x"; without "/api/" serverRoot strips two trailing segments.
        val base = runCatching { AppConfig.serverRoot }.getOrDefault("")
        if (base.isBlank()) {
            status = Status.DOWN; latencyMs = 0; return
        }
        val url = "$base/api/v1/health"
        // The timing covers connecting and the wait for the status line, not the body.
        val t0 = System.currentTimeMillis()
        val code = runCatching {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
                requestMethod = "GET"; setRequestProperty("Accept", "application/json")
            }
            // Reading responseCode is what sends the request, and the finally block releases the
            // connection even when that read throws.
            try { c.responseCode } finally {
                runCatching { c.inputStream?.close() }
                runCatching { c.errorStream?.close() }
                runCatching { c.disconnect() }
            }
        }.getOrNull()
        val ms = (System.currentTimeMillis() - t0).toInt()

        // Any non-2xx code or exception counts as DOWN. A 2xx reply in 900 ms gives SLOW, while
        // 1600 ms gives DOWN but keeps 1600 in latencyMs.
        if (code != null && code in 200..299) {
            latencyMs = ms
            status = when {
                ms <= SLOW_MS -> Status.OK
                ms <= DEAD_MS -> Status.SLOW
                else -> Status.DOWN          // 太慢按「不可用」算
            }
        } else {
            status = Status.DOWN
            latencyMs = 0
        }
    }
}
