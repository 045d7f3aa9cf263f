/*
 * Keeps the weather widget's city, temperature, condition and air quality as Compose state, and
 * fetches them from a weather endpoint on the same origin as the configured subscription URL. The
 * city is read from SharedPreferences by loadCity and written by saveCity, so loadCity should run
 * before the first refresh. Otherwise refresh uses the default city. refresh reuses a result for
 * ten minutes, and saveCity clears that timer so the next refresh fetches again. A network
 * failure, a malformed body or an unsupported city leaves the previous values shown.
 */
package com.norsaro.app.data.report

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonParser
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.net.Http
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 天气组件数据源。城市名(可自定义)持久化；fetch 复用订阅地址的 origin。
 * TTL 10 分钟缓存，网络失败保留上次值。
 */
object WeatherClient {
    private const val PREF = "norsaro_weather"
    private const val KEY_CITY = "city"
    private const val TTL_MS = 10 * 60 * 1000L

    var city by mutableStateOf("北京")
        private set
    var temp by mutableStateOf("--")
        private set
    var type by mutableStateOf("")
        private set
    var quality by mutableStateOf("")
        private set

    /**
     * Zero means nothing has been fetched yet, or the cache was cleared by saveCity.
     */
    private var lastFetchAt = 0L

    fun loadCity(ctx: Context) {
        val c = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CITY, "北京")
        city = c ?: "北京"
    }

    fun saveCity(ctx: Context, newCity: String) {
        val c = newCity.trim().ifBlank { "北京" }
        city = c
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_CITY, c).apply()
        // 换城市：清缓存，下次 refresh 立即重拉
        lastFetchAt = 0L
    }

    suspend fun refresh(force: Boolean = false) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // A result at time t makes a call at t+5min return early, while a call at t+11min fetches
        // again; while temp is still "--" every call fetches.
        if (!force && now - lastFetchAt < TTL_MS && temp != "--") return@withContext
        val raw = AppConfig.subUrl
        val origin = if ("/api/" in raw) raw.substringBefore("/api/") else raw.trimEnd('/')
        if (origin.isBlank()) return@withContext
        val url = "$origin/api/v1/weather?city=" + URLEncoder.encode(city, "UTF-8")
        val body = runCatching { Http.get(url) }.getOrNull()
        if (body.isNullOrBlank()) return@withContext
        runCatching {
            // The runCatching lambda is inline, so this return leaves the whole withContext and
            // keeps the old values when "data" is missing.
            val data = JsonParser.parseString(body).asJsonObject.getAsJsonObject("data") ?: return@withContext
            val supported = data.get("supported")?.asBoolean ?: false
            if (!supported) return@withContext // 不支持/无数据:保留上次值
            temp = data.get("temp")?.asString ?: "--"
            type = data.get("type")?.asString ?: ""
            quality = data.get("quality")?.asString ?: ""
            // The timestamp is updated only after a supported reply, so an unsupported or failed
            // reply is retried on the next call.
            lastFetchAt = now
        }
    }
}
