/*
 * Exposes one suspending call to the model's revokeEncryptedTransmitLocked.
 */
package com.selsatia.dmr

internal class EncryptedTransmitRevocation(private val model: AppViewModel) {
    suspend fun execute() {
        model.revokeEncryptedTransmitLocked()
    }
}
