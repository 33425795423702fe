/*
 * Hosts the Compose UI. On every resume it bumps UiState.tick so the UI re-reads state. If the
 * device is locked and the filter is stopped, it requests VPN consent at most once per activity
 * instance, then starts the filter.
 */
package com.example.stayfree

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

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
            ComposableSingletons.themedContent()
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

/*
 * Builds the single Compose screen that links this phone to a registered plan and guides the user
 * through turning protection on and later off. The user first enters a code and a password;
 * Refresh passes them to SignInAction, which fills devices, sessionToken and signedIn through
 * their state holders and so switches the screen to a device list. Each locked device offers Protect
 * this phone, which runs a fixed chain of checks before saving the plan and starting the VPN,
 * while each finished device offers a typed confirmation that calls CheckCodeAction. Status values
 * are cached per UiState.tick, so code that changes service state bumps the tick to make the
 * screen re-read them. All feedback goes through one message string shown at the bottom.
 */
@Composable
fun StayFreeScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reading the tick here subscribes the screen to it, so any increment elsewhere recomposes it
    // and, through the remember(tick) keys below, refreshes every cached status value.
    val tick = UiState.tick.intValue

    // All of this state is held with plain remember, so it starts from these initial values
    // whenever the screen is composed afresh; signedIn false means the code entry form is shown.
    val codeState = remember { mutableStateOf("") }
    var codeInput by codeState
    val passState = remember { mutableStateOf("") }
    var passInput by passState
    var showPass by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val signedInState = remember { mutableStateOf(false) }
    val signedIn by signedInState
    val sessionTokenState = remember { mutableStateOf<String?>(null) }
    val sessionToken by sessionTokenState
    val devicesState = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    val devices by devicesState
    val protectionRemovedState = remember { mutableStateOf(false) }
    val protectionRemoved by protectionRemovedState
    var batteryPromptShown by remember { mutableStateOf(false) }

    // Receives the outcome of the system VPN consent dialog launched from Protect this phone; only
    // RESULT_OK starts protection, and the tick bump makes vpnOn and the other cached checks
    // re-read.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            Protector.start(context)
            UiState.tick.intValue++
            message = "Protection is on for this phone."
        } else {
            message = "The VPN permission was not given, so protection is not on."
        }
    }

    // Re-read whenever UiState.tick changes.
    val vpnOn = remember(tick) { DnsVpnService.running }
    val canWrite = remember(tick) { Enforcer.canWrite(context) }
    val adminOn = remember(tick) { Status.adminActive(context) }
    val a11yOn = remember(tick) { Status.accessibilityOn(context) }
    val guardStats = remember(tick) {
        // statBusyNs is divided by 100_000_000 as a Long, which keeps whole tenths of a second,
        // then by 10.0 to give seconds with one decimal: 1_234_567_890 ns becomes 12, then 1.2 s.
        val sec = GuardAccessibilityService.statBusyNs / 100_000_000L / 10.0
        "Guard handled ${GuardAccessibilityService.statEvents} events in $sec s, " +
            "${GuardAccessibilityService.statScans} page scans. " +
            "DNS lookups: ${DnsVpnService.statQueries}"
    }
    // Whether the app is exempt from battery optimization; treated as
    // exempt if the check fails.
    val exempted = remember(tick) {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            true
        }
    }

    // The whole screen scrolls vertically and keeps clear of the status and navigation bars, so
    // long device lists and checklists stay reachable.
    Column(modifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()
        .verticalScroll(rememberScrollState())
        .padding(24.dp)) {
        Text("SearchFreee", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))

        // Only SignInAction sets signedIn; no control on this
        // screen sets it back to false once the device list is showing.
        if (!signedIn) {
            // Capitalization is turned off so the keyboard does not change the first letter of the
            // code as it is typed.
            OutlinedTextField(
                value = codeInput, onValueChange = { codeInput = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Code from the website") },
                supportingText = { Text("Register your phone at family-filter.example, then paste the code here.") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None))
            Spacer(Modifier.height(8.dp))
            // The trailing Show/Hide button flips showPass, which swaps the password mask for
            // plain text.
            OutlinedTextField(
                value = passInput, onValueChange = { passInput = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Personal password") },
                singleLine = true, visualTransformation =
                    if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(onClick = { showPass = !showPass }) {
                        Text(if (showPass) "Hide" else "Show")
                    }
                })
            Spacer(Modifier.height(16.dp))
            Button(onClick = {
                scope.launch {
                    // Runs in the composition's coroutine scope, so it is cancelled if the screen
                    // leaves composition; the state holders are the only way its results reach
                    // this screen's state.
                    SignInAction.execute(messageState, codeState, passState,
                        sessionTokenState, devicesState, signedInState)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Refresh") }
        } else {
            Text("Your devices", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            if (devices.isEmpty()) Text("No devices yet. Register one on the website.")
            // Counts locked devices; with two or more, the user must choose which plan guards this
            // phone. The hint is hidden once protection has been removed.
            if (!protectionRemoved && devices.count { it.locked } > 1) {
                Text("You have more than one active plan. Tap Protect this " +
                    "phone on the plan you want to use for this phone.")
                Spacer(Modifier.height(4.dp))
            }

            devices.forEach { d ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(d.name, style = MaterialTheme.typography.titleMedium)
                        Text(if (d.locked) "Protected - ${d.daysLeft} day(s) left"
                             else "Lock finished")

                // The mark needs all three at once: the plan still locked, the VPN running, and
                // the device id saved on this phone by Prefs.save equal to this card's id.
                if (d.locked && vpnOn &&
                    Prefs.deviceId(context) == d.id) {
                    Text("✓ This plan is protecting this phone now",
                        color = MaterialTheme.colorScheme.primary)
                }

                if (d.locked) {
                    Spacer(Modifier.height(8.dp))
                    // Checks run in a fixed order, and each failing one ends the tap with a
                    // message: admin and accessibility first, then the battery exemption, then
                    // Private DNS. Only after these is the plan saved and the VPN started. With no
                    // sessionToken the tap does nothing.
                    Button(onClick = {
                        val token = sessionToken
                        if (token != null) {
                            // These are queried live rather than read from adminOn and a11yOn,
                            // which refresh only when tick changes, so a switch made in Settings a
                            // moment ago is seen.
                            if (!Status.adminActive(context) || !Status.accessibilityOn(context)) {
                                message = "First turn on Uninstall block and Settings guard " +
                                    "in the checklist below, then tap this button again."
                            } else if (!exempted && !batteryPromptShown) {
                                // Asked only once; the next tap goes on even
                                // without the exemption.
                                batteryPromptShown = true
                                message = "Set Battery to Unrestricted first: tap " +
                                    "Battery on the next page and choose " +
                                    "Unrestricted. Once protection starts, " +
                                    "this page is blocked on purpose. Then " +
                                    "come back and tap Protect this phone again."
                                // NEW_TASK is added so the settings page can be started from
                                // whatever context LocalContext supplies.
                                context.startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                           Uri.parse("package:${context.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } else if (Enforcer.isStrict(context) &&
                                       !Enforcer.relax(context)) {
                                // Strict Private DNS could not be relaxed
                                // automatically, so the user is sent to settings.
                                message = "First set Private DNS to Automatic " +
                                    "(Connections > More connection settings > " +
                                    "Private DNS), then tap this button again."
                                context.startActivity(
                                    Intent(Settings.ACTION_WIRELESS_SETTINGS)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } else {
                                // The token and device id are stored before the VPN permission is
                                // asked, so they stay saved even if the user then refuses the
                                // dialog; the check mark on the card relies on this stored id.
                                Prefs.save(context, token, d.id)
                                // prepare returns null once the app already holds VPN consent, so
                                // protection starts at once; otherwise the returned intent opens
                                // the system dialog, whose result arrives in vpnLauncher.
                                val vpnIntent = VpnService.prepare(context)
                                if (vpnIntent != null) {
                                    message = "Android will ask you to allow a VPN. " +
                                        "SearchFreee only uses it to send website-name " +
                                        "lookups to the family filter."
                                    vpnLauncher.launch(vpnIntent)
                                } else {
                                    Protector.start(context)
                                    message = "Protection is on for this phone."
                                }
                            }
                        }
                    }) { Text("Protect this phone") }
                }

                if (!d.locked && !protectionRemoved) {
                    // Keyed on d.id so each finished device keeps its own typed text across
                    // recompositions; input is uppercased as it is typed, so typing confirm shows
                    // CONFIRM.
                    val conf = remember(d.id) { mutableStateOf("") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = conf.value,
                        onValueChange = { conf.value = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Type CONFIRM") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = {
                        val token = sessionToken
                        // Refused while this phone is protected by the plan
                        // of a different device.
                        val protectedId = Prefs.deviceId(context)
                        if (protectedId != -1 && protectedId != d.id) {
                            message = "This phone is protected by a different " +
                                "lock that has not finished yet. Use the " +
                                "removal code of that device when its lock " +
                                "ends."
                        } else if (token != null && conf.value.isNotBlank()) {
                            scope.launch {
                                // CheckCodeAction reports through this holder whether removal
                                // succeeded; true replaces the protection checklist with the
                                // removal card below.
                                CheckCodeAction.execute(context, messageState, token, d, conf,
                                    protectionRemovedState)
                            }
                        }
                    }) { Text("I removed protection") }
                }
                    }
                }
            }

            // While protectionRemoved is true, the removal steps take the place of the protection
            // checklist; the flag lives only in remember.
            if (protectionRemoved) {
                Spacer(Modifier.height(12.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Protection removed", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text("Finish these steps:")
                        Spacer(Modifier.height(4.dp))
                        // Here ok is the negation of the status, so the row shows a tick once the
                        // guard is off and offers How while it is still on.
                        CheckRow("Settings guard is off", !a11yOn, "How") {
                            message = "Open Accessibility, tap Installed apps, tap SearchFreee and switch it off."
                            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        // vpnOn comes from DnsVpnService.running as cached at the last tick, so
                        // this row updates only after something bumps the tick.
                        CheckRow("Filter VPN is off", !vpnOn, "How") {
                            message = "Tap SearchFreee in the VPN list, then tap Disconnect or Forget."
                            context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("You can now uninstall the app if you wish.")
                        Spacer(Modifier.height(8.dp))
                        // ACTION_DELETE opens the system uninstall prompt; if starting it throws,
                        // the app details page opens instead, where the user can uninstall by
                        // hand.
                        OutlinedButton(onClick = {
                            try {
                                context.startActivity(
                                    Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: Exception) {
                                context.startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }) { Text("Uninstall SearchFreee") }

                        Spacer(Modifier.height(20.dp))
                        Text("Want protection again?", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text("Start a new plan: open the website, register this " +
                            "phone with a new lock period, then come back here and " +
                            "tap Refresh.")
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://family-filter.example/dashboard/"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }) { Text("Open the website") }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = {
                            val token = sessionToken
                            if (token != null) {
                                scope.launch {
                                    // LoadDevicesAction gets the session token and reports a
                                    // fresh device list plus a new protectionRemoved value; false
                                    // brings the checklist back.
                                    LoadDevicesAction.execute(messageState, token, devicesState,
                                        protectionRemovedState)
                                }
                            }
                        }) { Text("Fill in the registration code again") }
                    }
                }
            } else {
                Spacer(Modifier.height(12.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Protection checklist", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        CheckRow("Family filter (VPN)", vpnOn, "How") {
                            // This row only sets a message, since the VPN itself is started from
                            // Protect this phone; the text depends on whether the other two items
                            // are already on.
                            message = if (adminOn && a11yOn) {
                                "The other items are on. Now tap Protect this phone " +
                                    "on a plan above. Android will ask once to allow the filter."
                            } else {
                                "Turn on Uninstall block and Settings guard first, " +
                                    "then tap Protect this phone. Android will ask " +
                                    "once to allow the filter."
                            }
                        }
                        CheckRow("Uninstall block", adminOn, "Turn on") {
                            // Asks the system to enable AdminReceiver as a device admin, with the
                            // explanation shown on the consent page.
                            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                                .putExtra(
                                    DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                    ComponentName(context, AdminReceiver::class.java))
                                .putExtra(
                                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                    "Stops SearchFreee from being removed while your lock is active.")
                            context.startActivity(intent)
                        }
                        // exempted is read at the last tick, so after the user fixes battery
                        // settings the row keeps its cross until the tick changes.
                        CheckRow("Battery: unrestricted", exempted, "Fix") {
                            message = "Tap Battery, then choose Unrestricted. Do this " +
                                "before you tap Protect this phone."
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                       Uri.parse("package:${context.packageName}"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        CheckRow("Settings guard", a11yOn, "Turn on") {
                            message = "Tap Installed apps, then SearchFreee, and switch it on. " +
                                "If Android says Restricted setting: go to Settings > Apps > " +
                                "SearchFreee, tap the three dots at the top right, choose " +
                                "Allow restricted settings, then try again."
                            context.startActivity(
                                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                }
            }
        }

        // The message stays until another action replaces it; an empty string hides it.
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(message)
        }
    }
}

/**
 * Draws one checklist line: a tick or cross before the label, and an action button only while ok
 * is false.
 */
@Composable
fun CheckRow(label: String, ok: Boolean, buttonText: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width the button leaves, so long labels wrap instead
        // of pushing the button off the row.
        Text((if (ok) "✓ " else "✗ ") + label, modifier = Modifier.weight(1f))
        if (!ok) Button(onClick = onClick) { Text(buttonText) }
    }
}
