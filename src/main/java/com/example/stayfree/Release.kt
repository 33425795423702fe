/*
 * Undoes protection by clearing the lock flag and stopping the guard and DNS services. It then
 * tries to reset Private DNS, drop device admin and disable the accessibility service, swallowing
 * each failure so later steps still run.
 */
package com.example.stayfree

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

object Release {
    /** Stops protection and lets go of everything; returns whether Private DNS was reset. */
    fun run(c: Context): Boolean {
        Prefs.setLocked(c, false)
        c.stopService(Intent(c, GuardService::class.java))
        DnsVpnService.stop(c)
        // This is false when writing isn't permitted or the write throws SecurityException, and it
        // becomes the method's result.
        val privateDnsReset = try {
            if (Enforcer.canWrite(c)) {
                Settings.Global.putString(c.contentResolver, "private_dns_mode", "opportunistic")
                true
            } else false
        } catch (_: SecurityException) {
            false
        }
        try {
            val dpm = c.getSystemService(DevicePolicyManager::class.java)
            dpm.removeActiveAdmin(ComponentName(c, AdminReceiver::class.java))
        } catch (_: Exception) {
        }
        try {
            // Nothing is disabled when instance is null.
            GuardAccessibilityService.instance?.disableSelf()
        } catch (_: Exception) {
        }
        // Wipe all local state (token + prefs).
        Prefs.clear(c)
        return privateDnsReset
    }
}
