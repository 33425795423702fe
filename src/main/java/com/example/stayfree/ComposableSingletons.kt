/*
 * Holds composable lambdas as single instances created once when the object initializes, so
 * callers share them instead of building new ones. Three of them nest into each other so that the
 * main screen sits inside a full-size Surface, which sits inside MaterialTheme.
 */
package com.example.stayfree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by the main screen.
object ComposableSingletons {
    internal val screenContent: @Composable () -> Unit = { StayFreeScreen() }
    /**
     * Fills all available space so the surface background covers the whole screen area.
     */
    internal val surfaceContent: @Composable () -> Unit = { Surface(modifier = Modifier.fillMaxSize(), content = screenContent) }
    /**
     * Outermost wrapper, which applies the theme to the surface and, through it, to
     * StayFreeScreen.
     */
    internal val themedContent: @Composable () -> Unit = { MaterialTheme(content = surfaceContent) }
    internal val usernameLabel: @Composable () -> Unit = { Text(text = "Username") }
    internal val usernameHint: @Composable () -> Unit = { Text(text = "The username you chose on the website, not your email.") }
    internal val passwordLabel: @Composable () -> Unit = { Text(text = "Password") }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed straight in as button content.
     */
    internal val signInLabel: @Composable RowScope.() -> Unit = { Text(text = "Sign in") }
    internal val protectLabel: @Composable RowScope.() -> Unit = { Text(text = "Protect this phone") }
    internal val removalCodeLabel: @Composable () -> Unit = { Text(text = "Removal code") }
    internal val removeProtectionLabel: @Composable RowScope.() -> Unit = { Text(text = "Remove protection") }
    internal val uninstallLabel: @Composable RowScope.() -> Unit = { Text(text = "Uninstall app") }
    internal val openWebsiteLabel: @Composable RowScope.() -> Unit = { Text(text = "Open the website") }
    internal val refreshDevicesLabel: @Composable RowScope.() -> Unit = { Text(text = "Refresh my devices") }
}
