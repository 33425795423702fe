package com.example.stayfree

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    @After fun unlock() = Prefs.clear(ApplicationProvider.getApplicationContext())

    @Test fun opensOnTheForm() {
        compose.onNodeWithText("SearchFreee").assertExists()
        compose.onNodeWithText("Code from the website").assertExists()
        compose.onNodeWithText("Personal password").assertExists()
        compose.onNodeWithText("Show").assertExists()
        compose.onNodeWithText("Refresh").assertExists()
    }

    @Test fun reopeningWhileLockedAsksVpnConsentOnceThenStartsProtection() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Prefs.setLocked(app, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val consent = shadowOf(controller.get()).nextStartedActivityForResult
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        ShadowVpnService.setPrepareResult(null as Intent?)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
