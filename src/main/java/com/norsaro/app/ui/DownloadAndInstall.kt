/*
 * Downloads an update APK while feeding a busy flag and a progress value to the UI. It then
 * installs the APK, or asks for install-from-unknown-sources permission.
 */
package com.norsaro.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsaro.app.data.update.ApkInstaller
import com.norsaro.app.data.update.UpdateInfo

internal suspend fun downloadAndInstall(
    context: Context,
    info: UpdateInfo,
    downloading: MutableState<Boolean>,
    dlProgress: MutableState<Int>
) {
    // Progress is reset first so a previous run's value is not shown.
    downloading.value = true
    dlProgress.value = 0
    val file = ApkInstaller.download(context, info.url) { _, _, p -> dlProgress.value = p }
    // Cleared on both outcomes, since a null file marks failure.
    downloading.value = false
    if (file == null) {
        Toast.makeText(context, "下载失败，请检查网络", Toast.LENGTH_SHORT).show()
    } else {
        if (ApkInstaller.canInstall(context)) {
            ApkInstaller.install(context, file)
        } else {
            Toast.makeText(context, "请允许安装未知应用后重试", Toast.LENGTH_LONG).show()
            // Nothing retries after this, so the user has to start the download again.
            ApkInstaller.requestInstallPermission(context)
        }
    }
}
