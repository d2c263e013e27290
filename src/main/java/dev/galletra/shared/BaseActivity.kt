/*
 * Shows LinkVerifyLayout in MaterialTheme and rebuilds the whole screen whenever the layout's
 * callback bumps a counter.
 */
package dev.galletra.shared

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import dev.galletra.mastodonredirect.components.LinkVerifyLayout

open class BaseActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A refresh composes the screen anew, from any thread.
        val refreshes = mutableIntStateOf(0)
        setContent {
            MaterialTheme {
                // A new key drops the subtree and its remembered values, so going from 0 to 1 runs
                // every remember initializer again.
                key(refreshes.intValue) {
                    LinkVerifyLayout { refreshes.intValue++ }
                }
            }
        }
    }
}
