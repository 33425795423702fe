/*
 * Reports whether this app is an active device admin and whether its accessibility service is
 * listed in the system's enabled-services setting.
 */
package com.example.stayfree

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/** First-run readiness: the two protections that need a human tap (device admin + accessibility). */
object Status {
    fun adminActive(c: Context): Boolean =
        c.getSystemService(DevicePolicyManager::class.java)
            .isAdminActive(ComponentName(c, AdminReceiver::class.java))

    fun accessibilityOn(c: Context): Boolean {
        val enabled = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val me = ComponentName(c, GuardAccessibilityService::class.java)
        // Matches substrings against both the full and short component-name forms, since either
        // may appear; a missing setting already returned false above.
        return enabled.contains(me.flattenToString()) || enabled.contains(me.flattenToShortString())
    }
}
