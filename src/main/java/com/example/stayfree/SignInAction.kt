/*
 * Signs a user in by logging in and then fetching their device list off the main thread, reporting
 * through Compose state holders the caller owns. Progress and error text go to message, while
 * success sets token, devices and signedIn together and clears message.
 */
package com.example.stayfree

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SignInAction {
    suspend fun execute(
        message: MutableState<String>,
        username: MutableState<String>,
        password: MutableState<String>,
        token: MutableState<String?>,
        devices: MutableState<List<DeviceInfo>>,
        signedIn: MutableState<Boolean>,
    ) {
        message.value = "Signing in..."
        try {
            val result = withContext(Dispatchers.IO) {
                val login = Api.login(username.value.trim(), password.value)
                val list = login?.let { Api.devices(it) }
                // Both calls must return non-null to succeed, so a valid login whose device list
                // fails to load is still reported as a wrong username or password.
                if (login != null && list != null) Pair(login, list) else null
            }
            if (result != null) {
                val (session, list) = result
                token.value = session
                devices.value = list
                signedIn.value = true
                message.value = ""
            } else {
                message.value = "Wrong username or password"
            }
        } catch (limited: RateLimited) {
            // Seconds round up to whole minutes: 61 seconds gives (61 + 59) / 60 = 2.
            message.value =
                "Too many tries. Please wait about ${(limited.seconds + 59) / 60} minute(s) and try again."
        } catch (e: Exception) {
            message.value = "Can't reach the server: ${e.message}"
        }
    }
}
