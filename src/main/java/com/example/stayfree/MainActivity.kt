/*
 * Hosts the Compose UI. On every resume it bumps UiState.tick so the UI re-reads state. If the
 * device is locked and the filter is stopped, it requests VPN consent at most once per activity
 * instance, then starts the filter.
 */
package com.example.stayfree

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

// Single screen — everything lives in Compose.
class MainActivity : ComponentActivity() {

    /**
     * Never reset, so the consent prompt appears at most once until the activity is recreated.
     */
    private var askedVpn = false

    // Runs when the system VPN dialog returns; start the filter only if approved.
    private val vpnResume =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) Protector.start(this)
            // Runs whether or not the user approved, so the UI reflects a refused request too.
            refresh()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppUi()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // Keep the filter running whenever the app is opened and we are locked.
        if (Prefs.isLocked(this) && !DnsVpnService.running && !askedVpn) {
            askedVpn = true
            // A null result means consent was already granted, so the filter starts without
            // showing the dialog.
            val intent = VpnService.prepare(this)
            if (intent != null) vpnResume.launch(intent) else DnsVpnService.start(this)
        }
    }

    private fun refresh() { UiState.tick.intValue += 1 }
}
