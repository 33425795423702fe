/*
 * Checks an entered code for one device with the server and, if the code is accepted, runs the
 * local release step and marks the device released. The verifyCode result has three cases (true,
 * false and null), and each one gets its own message.
 */
package com.example.stayfree

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CheckCodeAction {
    suspend fun execute(
        context: Context,
        message: MutableState<String>,
        token: String,
        device: DeviceInfo,
        codeInput: MutableState<String>,
        released: MutableState<Boolean>,
    ) {
        message.value = "Checking code..."
        try {
            val correct = withContext(Dispatchers.IO) {
                Api.verifyCode(token, device.id, codeInput.value)
            }
            if (correct == true) {
                // A false return from Release.run switches the message to ask the user to set
                // Private DNS to Automatic first.
                val autoDone = Release.run(context)
                released.value = true
                UiState.tick.intValue++
                message.value =
                    if (autoDone) {
                        "Code accepted. Protection is being removed. Follow the steps below."
                    } else {
                        "Code accepted. First set Private DNS to Automatic in Settings, then follow the steps below."
                    }
                // The tick is bumped once right away and again 800 ms after Release.run returned,
                // so anything observing it is triggered twice.
                delay(800)
                UiState.tick.intValue++
            } else if (correct == false) {
                message.value = "That code is wrong. Check it and try again."
            } else {
                // A null result means the server could not give an answer, which is different from
                // a wrong code.
                message.value = "Could not check the code. Check your internet and try again."
            }
        } catch (limited: RateLimited) {
            // Same round-up to minutes as sign-in, so even 1 second left shows as 1 minute.
            message.value =
                "Too many wrong codes. Please wait about ${(limited.seconds + 59) / 60} minute(s) and try again."
        } catch (e: Exception) {
            message.value = "Can't reach the server: ${e.message}"
        }
    }
}
