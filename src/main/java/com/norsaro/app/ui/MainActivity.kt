/*
 * Starts the app's Compose UI inside a dark Material 3 theme and passes the root composable a flag
 * saying whether the device is a TV.
 */
package com.norsaro.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.norsaro.app.core.DeviceType

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked once per onCreate, outside setContent, so recompositions reuse this value
        // instead of repeating the check.
        val isTv = DeviceType.isTv(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = primaryColor,
                background = bgColor,
                surface = surfaceColor,
            )) {
                NorsaroRoot(isTv)
            }
        }
    }
}
