/*
 * Checks and changes the system Private DNS setting through two Settings.Global keys. Reads need
 * no permission, while both writers first check WRITE_SECURE_SETTINGS and report failure as false
 * instead of throwing. The setting counts as enforced only when the mode is hostname and the
 * specifier equals HOST.
 */
package com.example.stayfree

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Reads and (when granted) enforces the system Private DNS setting.
 *
 * Private DNS (DNS-over-TLS) makes the Android OS resolve DNS via the chosen
 * provider; here it is set to "hostname" mode against Cloudflare for Families.
 */
object Enforcer {
    const val HOST = "family.cloudflare-dns.com"

    private const val MODE_KEY = "private_dns_mode"
    private const val HOST_KEY = "private_dns_specifier"

    /** Whether WRITE_SECURE_SETTINGS has been granted. */
    fun canWrite(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** True only if Private DNS is currently locked to the Family Filter host. */
    fun isCorrect(c: Context): Boolean {
        val r = c.contentResolver
        // Both keys must match; a missing key reads as null and so compares unequal.
        return Settings.Global.getString(r, MODE_KEY) == "hostname" &&
            Settings.Global.getString(r, HOST_KEY) == HOST
    }

    /** True if Private DNS is currently in "hostname" mode. */
    fun isStrict(c: Context): Boolean =
        Settings.Global.getString(c.contentResolver, MODE_KEY) == "hostname"

    /** Drop the enforcement to "opportunistic". Returns true on success. */
    fun relax(c: Context): Boolean {
        if (!canWrite(c)) return false
        return try {
            // Only the mode changes; the stored host stays, so a later apply restores the same
            // setup.
            Settings.Global.putString(c.contentResolver, MODE_KEY, "opportunistic"); true
        } catch (e: SecurityException) { false }
    }

    /** Lock Private DNS to the Family Filter host. Returns true on success. */
    fun apply(c: Context): Boolean {
        if (!canWrite(c)) return false
        return try {
            // The host is written before the mode so hostname mode is never switched on with a
            // stale or missing host.
            Settings.Global.putString(c.contentResolver, HOST_KEY, HOST)
            Settings.Global.putString(c.contentResolver, MODE_KEY, "hostname")
            true
        } catch (e: SecurityException) { false }
    }
}
