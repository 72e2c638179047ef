/*
 * Validates the credentials, reads the device registration off the main thread, calls api.signIn
 * with the trimmed email and passes its result to establishSession.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProductionAccountRepository.signInWith(
    email: String,
    password: String
) {
    require(email.isNotBlank()) { "Enter your email address." }
    // Accepts 1 to 128 characters, and the password is sent untrimmed.
    require(password.isNotEmpty() && password.length < 129) { "Enter your password." }
    establishSession(
        api.signIn(
            email.trim(),
            password,
            withContext(Dispatchers.IO) {
                installationIdentity.deviceRegistration()
            }
        ),
        "Signed in."
    )
}
