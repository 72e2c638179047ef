/*
 * Holds a server delivery flag and recipient connectivity, plus recipient counts, receipt id and
 * observation time that default to null.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsDeliveryReceipt(
    val serverDelivered: Boolean,
    val recipientConnectivity: OperationsRecipientConnectivity,
    val connectedRecipients: Int? = null,
    val totalRecipients: Int? = null,
    val receiptId: String? = null,
    val observedAt: String? = null,
)
