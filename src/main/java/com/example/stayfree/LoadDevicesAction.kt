/*
 * Reloads the device list for an existing token and uses it to decide whether a new plan is
 * waiting. A null list is treated as a session that needs signing in again. An empty list, or one
 * with nothing locked, means there is no new plan.
 */
package com.example.stayfree

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LoadDevicesAction {
    suspend fun execute(
        message: MutableState<String>,
        token: String,
        devices: MutableState<List<DeviceInfo>>,
        released: MutableState<Boolean>,
    ) {
        message.value = "Checking your devices..."
        try {
            val list = withContext(Dispatchers.IO) { Api.devices(token) }
            if (list != null) {
                devices.value = list
                if (list.any { it.locked }) {
                    // Any locked device resets released to false, undoing an earlier accepted
                    // code.
                    released.value = false
                    message.value = "New plan found. Turn on the checklist items, then tap Protect this phone."
                } else {
                    message.value = "No new plan yet. Register this phone on the website first."
                }
            } else {
                message.value = "Could not load your devices. Please sign in again."
            }
        } catch (e: Exception) {
            message.value = "Can't reach the server: ${e.message}"
        }
    }
}
