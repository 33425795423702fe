/*
 * The Settings guard. While Prefs.isLocked, each time a window of the system Settings app changes
 * it walks the window's nodes for the app's own name; a page that names the app (its app info and
 * battery page, its VPN, accessibility or device-admin entry) is left at once with the back action.
 * While unlocked it only counts. The companion keeps the connected instance, so that Release can
 * switch the service off, and the counters that the screen shows.
 */
package com.example.stayfree

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class GuardAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val started = System.nanoTime()
        statEvents++
        try {
            if (event.packageName?.toString() != SETTINGS_PACKAGE || !Prefs.isLocked(this)) return
            val root = rootInActiveWindow ?: return
            statScans++
            if (names(root, applicationInfo.loadLabel(packageManager).toString())) {
                performGlobalAction(GLOBAL_ACTION_BACK)
            }
        } finally {
            statBusyNs += System.nanoTime() - started
        }
    }

    /** Whether this node or any node below it shows the app's name. */
    private fun names(node: AccessibilityNodeInfo, appName: String): Boolean {
        if (node.text?.contains(appName) == true) return true
        return (0 until node.childCount).any { i -> node.getChild(i)?.let { names(it, appName) } == true }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    companion object {
        private const val SETTINGS_PACKAGE = "com.android.settings"
        @Volatile var instance: GuardAccessibilityService? = null
        @Volatile var statEvents: Long = 0
        @Volatile var statScans: Long = 0
        @Volatile var statBusyNs: Long = 0
    }
}
