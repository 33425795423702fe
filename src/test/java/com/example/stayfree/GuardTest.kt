/*
 * Runs both guards under Robolectric. The first test starts GuardService signed in against Stubs'
 * API server, waits for its two notifications, then changes Private DNS. The second test drives
 * GuardAccessibilityService by hand with one Settings page whose single row gets new text for each
 * event.
 */
package com.example.stayfree

import android.Manifest
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun guardServicePullsTheLockKeepsWatchAndRelaxesStrictPrivateDns() {
        Stubs.api()
        // Saves the token from a real sign-in with device id 11. The !! fails the test at once if
        // sign-in returns null.
        Prefs.save(app, Api.login(Stubs.CODE, Stubs.PASSWORD)!!, 11)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val guard = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, because the notifications come after startCommand has returned.
        while (notices.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(Prefs.isLocked(app))
        assertEquals(listOf("SearchFreee protection is on", "SearchFreee protection is paused"),
            notices.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted())
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        // Runs the main looper's queued work before the setting is read back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("opportunistic", Settings.Global.getString(app.contentResolver, "private_dns_mode"))
        guard.destroy()
    }

    @Test fun settingsGuardLeavesSettingsPagesThatNameTheAppOnlyWhileLocked() {
        val guard = Robolectric.setupService(GuardAccessibilityService::class.java)
        val row = AccessibilityNodeInfo.obtain()
        val page = AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(row) }
        shadowOf(guard).setRootInActiveWindow(page)
        fun show(text: String, pkg: String = "com.android.settings") {
            row.text = text
            guard.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = pkg })
        }
        // The app is still unlocked here, so the name on screen brings no back action.
        show("SearchFreee")
        Prefs.setLocked(app, true)
        show("Wi-Fi")
        show("SearchFreee", pkg = "com.example.notes")
        assertEquals(emptyList<Int>(), shadowOf(guard).globalActionsPerformed)
        // The row only has to contain the name, so "App info SearchFreee" brings exactly one back
        // action.
        show("App info SearchFreee")
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(guard).globalActionsPerformed)
    }
}
