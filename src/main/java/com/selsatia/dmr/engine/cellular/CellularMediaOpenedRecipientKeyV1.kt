/*
 * Holds the accepted key context and gives its call secrets up once, to a caller or to close,
 * under the instance lock.
 */
package com.selsatia.dmr.engine.cellular

class CellularMediaOpenedRecipientKeyV1 internal constructor(
    val acceptedContext: CellularMediaAcceptedKeyContextV1,
    private var ownedSecrets: OwnedCellularCallSecrets?,
) : AutoCloseable {

    /**
     * Ownership passes to the caller; any later call, or one after close, throws
     * IllegalStateException.
     */
    @Synchronized
    fun takeSecrets(): OwnedCellularCallSecrets =
        checkNotNull(ownedSecrets) { "CELLULAR_MEDIA_RECIPIENT_KEY_CLOSED" }
            .also { ownedSecrets = null }

    @Synchronized
    override fun close() {
        ownedSecrets?.close()
        ownedSecrets = null
    }
}
