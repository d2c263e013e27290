/*
 * Robolectric Compose tests drive MainActivity through the link-verification screen. They hand
 * Shizuku binders in directly to cover several cases: Shizuku absent, not running, or present with
 * or without permission. Outcomes are checked in two ways: the next started activity recorded by
 * the shadow, and the lines in target/pm-calls, which should hold the pm set-app-links command
 * once verification runs.
 */
package dev.galletra.mastodonredirect

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kotlin properties need the annotation on the getter for JUnit 4 to find the rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Where the pm stand-in records its calls; each test starts without any.
    private val pmCalls = File("target/pm-calls").apply { delete() }
    /**
     * These are the arguments UserService.verifyLinks passes to pm for this package, joined by
     * spaces.
     */
    private val verifyLinks = "set-app-links --package dev.galletra.mastodonredirect 2 all"

    /**
     * Looking nodes up by resource string keeps the tests matching whatever the current label text
     * is.
     */
    private fun text(id: Int) = rule.onNodeWithText(rule.activity.getString(id))

    private fun clickShizuku() = text(R.string.shizuku_app_settings).performClick()

    /**
     * Returns and removes the oldest started intent, so each call sees the next one.
     */
    private fun nextStartedActivity() = shadowOf(rule.activity).nextStartedActivity

    /**
     * Delivers the binder under this app's package name, as the Shizuku app would.
     */
    private fun attachShizuku(binder: IBinder?) = Shizuku.onBinderReceived(binder, rule.activity.packageName)

    // Idles the main looper, which other threads post to, until the condition holds.
    private fun idleUntil(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); condition() }

    @Test
    fun start() {
        // Dumps the semantics tree to help debugging; it asserts nothing.
        println(rule.onRoot().printToString())
        listOf(R.string.link_handling, R.string.link_handling_desc, R.string.do_manually, R.string.shizuku_app_settings)
            .forEach { text(it).assertIsDisplayed() }
    }

    @Test
    fun doManuallyOpensOpenByDefaultSettings() {
        text(R.string.do_manually).performClick()
        val intent = nextStartedActivity()
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, intent.action)
        assertEquals("package:dev.galletra.mastodonredirect", intent.dataString)
    }

    @Test
    fun shizukuMissingOffersItsSite() {
        attachShizuku(null)
        clickShizuku()
        text(R.string.yes).performClick()
        assertEquals("https://shizuku.rikka.app", nextStartedActivity().dataString)
        // The dialog is expected to stay open after Yes, and No must close it.
        text(R.string.no).performClick()
        text(R.string.shizuku_required_desc).assertDoesNotExist()
    }

    @Test
    fun shizukuNotRunningOffersToStartIt() {
        attachShizuku(null)
        // Registers a launcher for the Shizuku package so it appears installed, while the null
        // binder keeps it not running; Yes must start this launcher.
        val launcher = ComponentName("moe.shizuku.privileged.api", "Main")
        shadowOf(rule.activity.packageManager).run {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        clickShizuku()
        text(R.string.shizuku_not_running_desc).assertExists()
        text(R.string.yes).performClick()
        assertEquals(launcher, nextStartedActivity().component)
    }

    @Test
    fun verifiesLinksThroughShizuku() {
        // Permission is reported as already held, so one click should run pm exactly once, with no
        // request.
        attachShizuku(ShizukuServiceStandIn(granted = true))
        clickShizuku()
        rule.waitForIdle()
        assertEquals(listOf(verifyLinks), pmCalls.readLines())
    }

    @Test
    fun asksForPermissionUntilGranted() {
        val shizuku = ShizukuServiceStandIn(granted = false)
        attachShizuku(shizuku)
        clickShizuku()
        // The refusal arrives from a background thread, so the test waits for it and then idles
        // again before checking that pm never ran.
        idleUntil { shizuku.answeredRequests == 1 }
        rule.waitForIdle()
        assertFalse(pmCalls.exists())

        // The next request is answered yes, so a second click should lead to the single pm call.
        shizuku.grantOnRequest = true
        clickShizuku()
        idleUntil { pmCalls.exists() }
        assertEquals(listOf(verifyLinks), pmCalls.readLines())
    }
}
