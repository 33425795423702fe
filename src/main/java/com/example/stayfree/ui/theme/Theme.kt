/*
 * Wraps content in MaterialTheme, choosing a color scheme from dark mode, the dynamicColor flag
 * and the platform version, and pairing it with the shared Typography.
 */
package com.example.stayfree.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80,
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40,
)

@Composable
fun StayFreeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Prefer Android 12+ wallpaper-derived dynamic color; fall back to the static schemes.
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Dynamic color applies only when requested and the device runs Android 12 (S) or newer. For
    // example, dynamicColor false in dark mode picks DarkColorScheme, and older devices always use
    // the static schemes.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic scheme builders need a Context, which is read from the composition here.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
