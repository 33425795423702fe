/*
 * Starts protection by setting the lock flag first, then launching the DNS VPN and the guard
 * service in the foreground.
 */
package com.example.stayfree

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Turn protection on: local lock flag + DNS VPN + guard service. */
object Protector {
    fun start(c: Context) {
        Prefs.setLocked(c, true)
        DnsVpnService.start(c)
        ContextCompat.startForegroundService(c, Intent(c, GuardService::class.java))
    }
}
