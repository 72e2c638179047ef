package com.selsatia.dmr

private class EncryptedTransmitRevocation(private val model: AppViewModel) {
    /**
     * Nothing is caught here, so a failed revocation throws to the caller.
     */
    suspend fun execute() {
        model.revokeEncryptedTransmitLocked()
    }
}
