/*
 * Lets the user have this app verified as the handler of its links, either through the system's
 * manual verification screen or by sending a verification command through Shizuku. The Shizuku
 * button follows a decision chain. If the service is running and permission is held, the command
 * is posted through the App instance and refresh is called. If it is running without permission,
 * permission is requested on an IO coroutine and the same steps follow a grant. If it is not
 * running, one of two dialogs opens, depending on whether Shizuku is installed. Two remembered
 * Boolean flags are the only link between the button handler and those dialogs, and each dialog
 * closes by clearing its own flag.
 */
package dev.galletra.mastodonredirect.components

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.galletra.mastodonredirect.App
import dev.galletra.mastodonredirect.R
import dev.galletra.mastodonredirect.util.LinkVerifyUtils
import dev.galletra.mastodonredirect.util.ShizukuPermissionUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LinkVerifyLayout(modifier: Modifier = Modifier, refresh: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to this composable's place in the composition, so a pending permission
    // wait launched on it is cancelled if the layout leaves the composition.
    val scope = rememberCoroutineScope()
    // Read through a state delegate, so a change in permission recomposes and the click handler
    // sees the updated value.
    val shizukuPermission by ShizukuPermissionUtils.rememberHasPermissionAsState()

    // Both flags start false and survive recomposition through remember, and the click handler
    // sets at most one of them true.
    var showingShizukuInstallDialog by remember { mutableStateOf(false) }
    var showingShizukuStartDialog by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(id = R.string.link_handling),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )

        Text(
            text = stringResource(id = R.string.link_handling_desc),
            textAlign = TextAlign.Center
        )

        // The buttons wrap onto a new row when the width can't fit both, with 8 dp between rows.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = {
                    LinkVerifyUtils.launchManualVerification(context)
                }
            ) {
                Text(text = stringResource(id = R.string.do_manually))
            }

            Button(
                onClick = {
                    if (ShizukuPermissionUtils.isShizukuRunning()) {
                        // This is the permission value captured at the last recomposition, not a
                        // fresh query.
                        if (shizukuPermission) {
                            (context.applicationContext as App).postShizukuCommand {
                                it.verifyLinks(context.packageName)
                            }

                            refresh()
                        } else {
                            // Runs off the main thread because the coroutine suspends until the
                            // user answers the Shizuku permission prompt.
                            scope.launch(Dispatchers.IO) {
                                // Ask Shizuku for permission and wait for the result.
                                suspendCoroutine { cont ->
                                    Shizuku.addRequestPermissionResultListener(object : Shizuku.OnRequestPermissionResultListener {
                                        override fun onRequestPermissionResult(
                                            requestCode: Int,
                                            grantResult: Int
                                        ) {
                                            // The listener is removed before resuming so it fires
                                            // once, since resuming the same continuation twice
                                            // throws IllegalStateException.
                                            Shizuku.removeRequestPermissionResultListener(this)
                                            // Resumes with true only for PERMISSION_GRANTED, and
                                            // any other result gives false.
                                            cont.resume(grantResult == PackageManager.PERMISSION_GRANTED)
                                        }
                                    })

                                    // The request is made after the listener is registered, so the
                                    // result can't arrive before something is listening.
                                    Shizuku.requestPermission(100)
                                }.also {
                                    // On false, nothing is posted or refreshed and no dialog
                                    // opens, so the user can press the button again.
                                    if (it) {
                                        (context.applicationContext as App).postShizukuCommand {
                                            it.verifyLinks(context.packageName)
                                        }

                                        refresh()
                                    }
                                }
                            }
                        }
                    } else {
                        // If Shizuku is installed but not running, the install flag becomes false
                        // and the start flag true. If it is not installed, the reverse happens, so
                        // exactly one dialog opens.
                        val shizukuInstalled = ShizukuPermissionUtils.isShizukuInstalled(context)
                        showingShizukuInstallDialog = !shizukuInstalled
                        showingShizukuStartDialog = shizukuInstalled
                    }
                }
            ) {
                Text(text = stringResource(id = R.string.shizuku_app_settings))
            }
        }
    }

    if (showingShizukuInstallDialog) {
        // The confirm button opens a web page with ACTION_VIEW but leaves the flag set, so the
        // dialog stays until it is dismissed or No is pressed.
        AlertDialog(
            onDismissRequest = { showingShizukuInstallDialog = false },
            title = { Text(text = stringResource(id = R.string.shizuku_required)) },
            text = { Text(text = stringResource(id = R.string.shizuku_required_desc)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app")
                            )
                        )
                    }
                ) {
                    Text(text = stringResource(id = R.string.yes))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showingShizukuInstallDialog = false
                    }
                ) {
                    Text(text = stringResource(id = R.string.no))
                }
            }
        )
    }

    if (showingShizukuStartDialog) {
        // The confirm button starts the Shizuku app's launch intent so the user can start its
        // service, and, as in the install dialog, it doesn't clear the flag.
        AlertDialog(
            onDismissRequest = { showingShizukuStartDialog = false },
            title = { Text(text = stringResource(id = R.string.shizuku_required)) },
            text = { Text(text = stringResource(id = R.string.shizuku_not_running_desc)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        context.startActivity(
                            context.packageManager.getLaunchIntentForPackage(
                                "moe.shizuku.privileged.api"
                            )
                        )
                    }
                ) {
                    Text(text = stringResource(id = R.string.yes))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showingShizukuStartDialog = false
                    }
                ) {
                    Text(text = stringResource(id = R.string.no))
                }
            }
        )
    }
}
