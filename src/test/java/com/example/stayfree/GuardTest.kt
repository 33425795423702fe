package com.example.stayfree

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test fun settingsGuardLeavesSettingsPagesThatNameTheAppOnlyWhileLocked() {
        val guard = Robolectric.setupService(GuardAccessibilityService::class.java)
        val row = AccessibilityNodeInfo.obtain()
        val page = AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(row) }
        shadowOf(guard).setRootInActiveWindow(page)
        fun show(text: String, pkg: String = "com.android.settings") {
            row.text = text
            guard.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = pkg })
        }
        show("SearchFreee")
        Prefs.setLocked(app, true)
        show("Wi-Fi")
        show("SearchFreee", pkg = "com.example.notes")
        assertEquals(emptyList<Int>(), shadowOf(guard).globalActionsPerformed)
        show("App info SearchFreee")
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(guard).globalActionsPerformed)
    }
}
