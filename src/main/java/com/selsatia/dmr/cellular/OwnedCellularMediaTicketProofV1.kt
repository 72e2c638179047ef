/*
 * Holds a media ticket and its DER signature. Callers can get copies or take the arrays
 * themselves, and close zeroes whatever is still held. All accessors synchronize on the instance.
 * Each throws IllegalStateException once its array has been taken or closed.
 */
package com.selsatia.dmr.cellular

class OwnedCellularMediaTicketProofV1(
    ticketBytes: ByteArray,
    signatureDer: ByteArray
) : AutoCloseable {
    /**
     * The constructor arrays are kept without copying, so the caller's own arrays are the ones
     * zeroed on close.
     */
    private var ownedTicketBytes: ByteArray? = ticketBytes
    private var ownedSignatureDer: ByteArray? = signatureDer

    @Synchronized
    fun copyTicketBytes(): ByteArray {
        return checkNotNull(ownedTicketBytes) {
            "CELLULAR_MEDIA_TICKET_PROOF_CLOSED"
        }.copyOf()
    }

    @Synchronized
    fun copySignatureDer(): ByteArray {
        return checkNotNull(ownedSignatureDer) {
            "CELLULAR_MEDIA_TICKET_PROOF_CLOSED"
        }.copyOf()
    }

    // Hands the array itself to the caller; this instance no longer owns it.
    @Synchronized
    internal fun takeTicketBytes(): ByteArray =
        checkNotNull(ownedTicketBytes) {
            "CELLULAR_MEDIA_TICKET_PROOF_CLOSED"
        }.also { ownedTicketBytes = null }

    @Synchronized
    internal fun takeSignatureDer(): ByteArray =
        checkNotNull(ownedSignatureDer) {
            "CELLULAR_MEDIA_TICKET_PROOF_CLOSED"
        }.also { ownedSignatureDer = null }

    @Synchronized
    override fun close() {
        // Arrays already taken are null here, so clearing them is left to their new owner.
        ownedTicketBytes?.fill(0)
        ownedSignatureDer?.fill(0)
        ownedTicketBytes = null
        ownedSignatureDer = null
    }
}
