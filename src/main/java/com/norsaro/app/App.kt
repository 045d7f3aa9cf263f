/*
 * Sets up the app at startup. It loads the saved settings, may start the embedded admin server,
 * and provides the app-wide Coil image loader. AppConfig.init must run before any AppConfig
 * property is read, because the preferences handle it sets is lateinit.
 */
package com.norsaro.app

import android.app.Application
import android.os.Build
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.admin.AdminServer

class App : Application(), ImageLoaderFactory {

    companion object {
        lateinit var instance: App
            private set
    }

    var admin: AdminServer? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppConfig.init(this)
        // 管理后台默认关闭
        if (AppConfig.adminEnabled) {
            // A failure while building or starting the server is only logged, and admin stays
            // null, so startup goes on.
            runCatching {
                val server = AdminServer(this)
                server.start()
                admin = server
                Log.i(
                    "NorsaroAdmin",
                    "管理后台: http://${server.localIp()}:8964/?token=${server.token}"
                )
            }.onFailure { Log.e("NorsaroAdmin", "管理后台启动失败: ${it.message}") }
        }
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).components {
            // Animated images use the ImageDecoder-based decoder on API 28 and above, and
            // GifDecoder on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }.crossfade(true).build()
}
