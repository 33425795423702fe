/*
 * Keeps the session token, device id and lock flag in one private preferences file; every accessor
 * reopens it through p, and writes use apply so they persist asynchronously.
 */
package com.example.stayfree

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed storage for auth + lock state. */
object Prefs {
    private fun p(c: Context) = c.getSharedPreferences("stayfree", Context.MODE_PRIVATE)

    fun save(c: Context, token: String, deviceId: Int) {
        p(c).edit().putString("token", token).putInt("device_id", deviceId).apply()
    }

    fun token(c: Context): String? = p(c).getString("token", null)
    /**
     * Returns -1 when no id has been saved, such as before save or after clear.
     */
    fun deviceId(c: Context): Int = p(c).getInt("device_id", -1)

    fun setLocked(c: Context, locked: Boolean) = p(c).edit().putBoolean("locked", locked).apply()
    fun isLocked(c: Context): Boolean = p(c).getBoolean("locked", false)

    fun clear(c: Context) = p(c).edit().clear().apply()
}
