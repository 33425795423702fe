/*
 * Drives MainActivity's Compose screen under Robolectric against Stubs' API server, acting as the
 * user would. System state that the user would change in Settings is set through shadows. The
 * helpers wait on visible text, not on timing, and nextPage tells which system page a button
 * opened. After each test, Prefs and DnsVpnService.running are reset, so no test starts locked or
 * with the filter marked running.
 */
package com.example.stayfree

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun unlock() {
        Prefs.clear(app)
        DnsVpnService.running = false
    }

    /**
     * Waits up to 10 s for a node containing the text. On timeout waitUntil throws and the test
     * fails.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * index picks among equal labels. In the checklist, "Turn on" 0 opens the device-admin page
     * and 1 opens the accessibility page. Scrolling first reaches rows below the visible part of
     * the screen.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun signIn(code: String = Stubs.CODE, password: String = Stubs.PASSWORD) {
        Stubs.api()
        compose.onNodeWithText("Code from the website").performTextInput(code)
        compose.onNodeWithText("Personal password").performTextInput(password)
        refresh()
    }

    private fun refresh() {
        click("Refresh")
        // Returns once the "Signing in..." label has gone again, that is, once the request has
        // finished.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Signing in...").fetchSemanticsNodes().isEmpty() }
    }

    private fun type(label: String, text: String) {
        // performTextInput adds to what is already there, so the field is cleared first.
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    /** What the user does in Settings: device admin and Settings guard on. */
    private fun switchOnAdminAndGuard() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GuardAccessibilityService::class.java).flattenToString())
    }

    /** Coming back to the app re-reads the state. */
    private fun comeBack() {
        // Dropping to STARTED pauses the activity, and RESUMED resumes it, which is when the
        // screen reads the state again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so the call returns null
     * once every started activity has been read.
     */
    private fun nextPage() = shadowOf(app).nextStartedActivity?.action

    @Test fun opensOnTheForm() {
        compose.onNodeWithText("SearchFreee").assertExists()
        compose.onNodeWithText("Code from the website").assertExists()
        compose.onNodeWithText("Personal password").assertExists()
        compose.onNodeWithText("Show").assertExists()
        compose.onNodeWithText("Refresh").assertExists()
    }

    @Test fun linksThePhoneAndListsItsDevices() {
        // The first try with a wrong password must show the error. The retry with the right
        // password lists the account's devices.
        signIn(password = "not-mine")
        compose.onNodeWithText("Wrong username or password").assertExists()
        type("Personal password", Stubs.PASSWORD)
        click("Refresh")
        waitFor("Your devices")
        compose.onNodeWithText("Sam's phone").assertExists()
        compose.onNodeWithText("day(s) left", substring = true).assertExists()
        compose.onNodeWithText("Lock finished").assertExists()
    }

    @Test fun anUnreachableServerAndTooManyWrongTriesGiveTheirMessages() {
        // Makes sure stayfree.api holds the server's address so it can be restored. signIn's own
        // Stubs.api call then leaves the port-1 address in place.
        Stubs.api()
        val api = System.getProperty("stayfree.api")
        System.setProperty("stayfree.api", "http://127.0.0.1:1")
        try {
            signIn(code = "NOT-A-CODE", password = "guess")
        } finally {
            System.setProperty("stayfree.api", api)
        }
        compose.onNodeWithText("Can't reach the server:", substring = true).assertExists()
        // With the address restored, these tries reach the server with the wrong code. Afterwards
        // the screen asks the user to wait about 15 minutes.
        repeat(6) { refresh() }
        compose.onNodeWithText("Too many tries. Please wait about 15 minute(s) and try again.").assertExists()
    }

    @Test fun checklistReadsLiveStateAndOpensTheSystemPages() {
        signIn()
        waitFor("Protection checklist")
        click("Turn on", 0)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextPage())
        click("Fix")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextPage())
        click("Turn on", 1)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextPage())
        switchOnAdminAndGuard()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Nothing refreshes until the screen resumes. The VPN row stays ✗ because
        // DnsVpnService.running is still false.
        comeBack()
        compose.onNodeWithText("✓ Uninstall block").assertExists()
        compose.onNodeWithText("✓ Battery: unrestricted").assertExists()
        compose.onNodeWithText("✓ Settings guard").assertExists()
        compose.onNodeWithText("✗ Family filter (VPN)").assertExists()
    }

    @Test fun protectThisPhoneChecksInOrderThenStartsProtection() {
        signIn()
        waitFor("Protect this phone")
        click("Protect this phone")
        // Each press reports the first step still missing: admin and guard, then battery, then
        // Private DNS, then VPN consent.
        waitFor("First turn on Uninstall block and Settings guard")
        switchOnAdminAndGuard()
        click("Protect this phone")
        waitFor("Set Battery to Unrestricted first")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextPage())
        // "hostname" is the strict Private DNS mode. Without WRITE_SECURE_SETTINGS, the press only
        // sends the user to the wireless settings.
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        click("Protect this phone")
        waitFor("First set Private DNS to Automatic")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextPage())
        // Once the permission is granted, the press itself sets the mode to "opportunistic" and
        // goes on to the VPN step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        click("Protect this phone")
        waitFor("Android will ask you to allow a VPN")
        assertEquals("opportunistic", Settings.Global.getString(app.contentResolver, "private_dns_mode"))
        assertEquals(11, Prefs.deviceId(app))
        // The VPN consent page was started for a result. Answering RESULT_OK is the user allowing
        // it, after which the lock is on.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor("Protection is on for this phone.")
        assertTrue(Prefs.isLocked(app))
        // running is set by hand so that, on coming back, the screen treats the filter as running.
        DnsVpnService.running = true
        comeBack()
        waitFor("This plan is protecting this phone now")
    }

    @Test fun removalIsRefusedForAnotherDevicesLockAndForAWrongCode() {
        signIn()
        waitFor("Type CONFIRM")
        // With a device id saved, the code is refused as belonging to a different lock. Once Prefs
        // are cleared, a wrong code gets the wrong-code message instead.
        Prefs.save(app, "token", 11)
        type("Type CONFIRM", "H4K9ZD")
        click("I removed protection")
        waitFor("This phone is protected by a different lock")
        Prefs.clear(app)
        type("Type CONFIRM", "WRONG1")
        click("I removed protection")
        waitFor("That code is wrong. Check it and try again.")
    }

    @Test fun theRightCodeRemovesProtectionAndTheNewPlanBringsTheChecklistBack() {
        signIn()
        waitFor("Type CONFIRM")
        // The lock is set first, so accepting the code must also clear it, as the assertions below
        // check.
        Prefs.setLocked(app, true)
        type("Type CONFIRM", "h4k9zd")
        click("I removed protection")
        waitFor("Protection removed")
        compose.onNodeWithText("Code accepted. First set Private DNS to Automatic", substring = true).assertExists()
        assertFalse(Prefs.isLocked(app))
        compose.onNodeWithText("✓ Settings guard is off").assertExists()
        click("Fill in the registration code again")
        waitFor("New plan found.")
        compose.onNodeWithText("Protection checklist").assertExists()
    }

    @Test fun reopeningWhileLockedAsksVpnConsentOnceThenStartsProtection() {
        // Builds its own MainActivity, which reads the lock set here as it opens and asks for VPN
        // consent.
        Prefs.setLocked(app, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val consent = shadowOf(controller.get()).nextStartedActivityForResult
        // A pause and resume must not ask for consent a second time.
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // After consent, DnsVpnService is started first and GuardService second.
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // With prepare returning no Intent, consent counts as already given, so opening the app
        // starts the filter at once.
        ShadowVpnService.setPrepareResult(null as Intent?)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
