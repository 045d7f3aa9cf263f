/*
 * The app's one HTTP client. Every request carries AppConfig.userAgent, follows redirects and has
 * timeouts; get and postJson return the body of a 2xx answer, or null on any failure, so that
 * callers need no try/catch.
 */
package com.norsaro.app.data.net

import com.norsaro.app.core.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    fun buildGet(url: String, headers: Map<String, String> = emptyMap()): Request =
        Request.Builder().url(url).header("User-Agent", AppConfig.userAgent)
            .apply { headers.forEach { (k, v) -> header(k, v) } }.build()

    fun buildPost(url: String, body: String, headers: Map<String, String> = emptyMap()): Request {
        val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
            ?: "application/x-www-form-urlencoded"
        return buildGet(url, headers).newBuilder().post(body.toRequestBody(type.toMediaType())).build()
    }

    fun get(url: String, referer: String = ""): String? =
        call(buildGet(url, if (referer.isNotBlank()) mapOf("Referer" to referer) else emptyMap()))

    fun postJson(url: String, json: String): String? =
        call(buildPost(url, json, mapOf("Content-Type" to "application/json; charset=utf-8")))

    private fun call(req: Request): String? = try {
        client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (_: Exception) { null }
}
