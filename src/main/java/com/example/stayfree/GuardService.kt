/*
 * Runs as a foreground service that, once started, repeats a ten-minute cycle on an IO coroutine:
 * it pulls the lock status from the server into Prefs, restarts DnsVpnService if locked and
 * stopped, and calls Enforcer.relax when locked and Enforcer.isStrict returns true. A
 * ContentObserver on the two private-DNS global settings runs the same locked-and-strict check on
 * the main thread whenever either setting changes. onStartCommand may be called many times, so the
 * observer and the loop are guarded to exist once each. onDestroy unregisters the observer and
 * cancels the scope, which ends the loop.
 */
package com.example.stayfree

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background guard for a locked device:
 *  - watches the private-DNS setting and relaxes strict mode, which would bypass the filter
 *  - keeps the DNS filter running
 *  - refreshes the locked/unlocked state from the server periodically
 */
class GuardService : Service() {

    /**
     * The SupervisorJob keeps one failing child from cancelling the whole scope; the scope is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var observer: ContentObserver? = null
    private var loopJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        registerObserver()
        // A repeated start command reuses a running loop; a new one is launched only when none
        // exists or the previous one has finished.
        if (loopJob == null || loopJob?.isActive != true) {
            loopJob = scope.launch {
                while (true) {
                    // Refresh state from the server.
                    refreshLockStatus()
                    // Keep the filter on (also recovers if Android stopped the VPN).
                    keepFilterOn()
                    // If locked and strict Private DNS takes lookups past the filter, relax it.
                    if (Prefs.isLocked(this@GuardService) && Enforcer.isStrict(this@GuardService)) {
                        Enforcer.relax(this@GuardService)
                    }
                    // delay is cancellable, so scope.cancel in onDestroy ends the loop while it
                    // waits here.
                    delay(10 * 60_000L) // 10-min cadence
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, restoring the foreground state, the observer and the loop.
        return START_STICKY
    }

    private fun keepFilterOn() {
        // Nothing to do when unlocked or when the filter is already running.
        if (!Prefs.isLocked(this) || DnsVpnService.running) return
        // Android kept it stopped. If the user had already granted VPN consent,
        // we can bring it back silently; otherwise nudge them via a notification.
        if (VpnService.prepare(this) == null) DnsVpnService.start(this)
        else notifyFilterPaused()
    }

    private fun notifyFilterPaused() {
        val nm = getSystemService(NotificationManager::class.java)
        val launch = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(this, "guard")
            .setContentTitle("SearchFreee protection is paused")
            .setContentText("Tap to turn the filter back on")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(launch).setAutoCancel(true).build()
        // ID 2 differs from the foreground notification's ID 1, so it does not replace it, and
        // each later cycle replaces the previous pause notice. The "guard" channel exists because
        // onStartCommand always calls startAsForeground first.
        nm.notify(2, n)
    }

    private fun refreshLockStatus() {
        val token = Prefs.token(this) ?: return
        // A negative device ID means no device is registered, so the refresh is skipped.
        val did = Prefs.deviceId(this).takeIf { it >= 0 } ?: return
        try {
            // A null status leaves the stored lock state unchanged.
            val s = Api.status(token, did) ?: return
            Prefs.setLocked(this, s)
        } catch (_: Exception) { /* offline — keep last known state */ }
    }

    private fun registerObserver() {
        // Registering only once prevents duplicate callbacks for one setting change.
        if (observer != null) return
        val handler = Handler(Looper.getMainLooper())
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                val ctx = this@GuardService
                if (Prefs.isLocked(ctx) && Enforcer.isStrict(ctx)) Enforcer.relax(ctx)
            }
        }
        // The same observer is registered for both keys, so the single unregister in onDestroy
        // removes both; false means only these exact URIs trigger it.
        contentResolver.registerContentObserver(
            Settings.Global.getUriFor("private_dns_mode"), false, obs)
        contentResolver.registerContentObserver(
            Settings.Global.getUriFor("private_dns_specifier"), false, obs)
        observer = obs
    }

    private fun startAsForeground() {
        val channelId = "guard"
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(channelId, "Protection", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, channelId)
            .setContentTitle("SearchFreee protection is on")
            .setContentText("Your filter is active")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .build()
        // From API 34 a foreground service must pass its type to startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, n)
        }
    }

    override fun onDestroy() {
        observer?.let { contentResolver.unregisterContentObserver(it) }
        observer = null
        scope.cancel()
        super.onDestroy()
    }
}
