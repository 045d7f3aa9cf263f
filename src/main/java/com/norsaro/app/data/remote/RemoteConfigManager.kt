/*
 * Fetches the app config over HTTP on the IO dispatcher, decodes it with Gson and caches it in a
 * volatile field that current, announce and switch read; clear empties both the cache and the
 * error.
 */
package com.norsaro.app.data.remote

import com.google.gson.Gson
import com.norsaro.app.data.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 远程配置拉取 */
object RemoteConfigManager {

    @Volatile private var config: RemoteConfig? = null
    @Volatile var lastError: String? = null
        private set
    private val gson = Gson()

    fun current(): RemoteConfig? = config

    suspend fun refresh(serverUrl: String, token: String = ""): RemoteConfig? = withContext(Dispatchers.IO) {
        // On any failure the config cached earlier is kept, and only lastError changes.
        if (serverUrl.isBlank()) { lastError = "未配置服务器"; return@withContext null }
        val url = buildString {
            append(serverUrl.trimEnd('/')); append("/api/v1/app/config")
            if (token.isNotBlank()) { append("?token="); append(token) }
        }
        val body = Http.get(url)
        if (body.isNullOrBlank()) { lastError = "拉取失败"; return@withContext null }
        return@withContext try {
            config = gson.fromJson(body, RemoteConfig::class.java)
            lastError = null
            config
        } catch (e: Exception) { lastError = e.message; null }
    }

    fun announce(): String = config?.announce ?: ""

    fun switch(key: String, default: Boolean): Boolean {
        val sw = config?.switches ?: return default
        // A missing key or non-primitive value yields default, while a string primitive is parsed
        // as a boolean.
        return try { if (sw.has(key) && sw[key].isJsonPrimitive) sw[key].asBoolean else default } catch (_: Exception) { default }
    }

    fun clear() { config = null; lastError = null }
}
