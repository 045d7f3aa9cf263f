package com.norsaro.app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import com.norsaro.app.core.AppConfig
import com.norsaro.app.testing.Ui
import com.norsaro.app.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: runs the real App and MainActivity under Robolectric against the stubs
 * server, lets the first screen load, and writes a PNG of it and its visible texts to
 * app/target/screen-<layout>.png and .txt. -Dnorsaro.layout=tv|phone picks the layout;
 * -Dnorsaro.subUrl points the app at the server (AppConfig.subUrl, its own setting);
 * -Dnorsaro.keys presses remote keys first (U, D, L, R, C for the centre), such as DDDDRDC.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowScreen {
    @Test fun show() {
        val tv = System.getProperty("norsaro.layout", "phone") == "tv"
        AppConfig.subUrl = System.getProperty("norsaro.subUrl", "http://127.0.0.1:8965/api/v1/config")
        AppConfig.forceTv = tv
        if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land")
        else shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.hardware.touchscreen", true)
        val activity = Ui.start(MainActivity::class.java).get()
        Ui.waitForText(if (tv) "今日热播" else "正在热播", 60_000)
        Ui.idle(4_000)
        System.getProperty("norsaro.keys")?.let { Ui.remote(activity); Ui.keys(activity, it); Ui.idle(4_000) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val name = if (tv) "tv" else "phone"
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/screen-$name.txt").writeText(Ui.texts().joinToString("\n"))
        println("wrote target/screen-$name.png and .txt")
    }
}
