/*
 * Reports whether the Shizuku app is installed, whether its binder answers, and whether this app
 * holds Shizuku's permission; the permission result is exposed as Compose state. That state is
 * read once on first composition. It is read again each time Shizuku delivers a binder, through a
 * listener that stays registered while the composable is in composition.
 */
package dev.galletra.mastodonredirect.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import rikka.shizuku.Shizuku

object ShizukuPermissionUtils {
    fun isShizukuRunning() = Shizuku.pingBinder()

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun isShizukuInstalled(context: Context) =
        runCatching { context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0) }.isSuccess

    // checkSelfPermission throws without a binder.
    private fun hasPermission() =
        isShizukuRunning() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    // Read again when the binder arrives, and by a refresh after a grant.
    @Composable
    fun rememberHasPermissionAsState(): State<Boolean> {
        val state = remember { mutableStateOf(hasPermission()) }
        DisposableEffect(Unit) {
            val listener = Shizuku.OnBinderReceivedListener { state.value = hasPermission() }
            Shizuku.addBinderReceivedListener(listener)
            // Removing the listener on disposal stops it from writing into state that was
            // discarded.
            onDispose { Shizuku.removeBinderReceivedListener(listener) }
        }
        return state
    }
}
