package dev.galletra.mastodonredirect.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object LinkVerifyUtils {
    // Opens the system "Open by default" settings of this app.
    fun launchManualVerification(context: Context) = context.startActivity(
        Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, Uri.parse("package:${context.packageName}"))
    )
}
