package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationTransport

/**
 * Notification wording for the displayed transport: service title, connect
 * action identifier, and disconnect action label.
 */
internal data class CommunicationNotificationPresentation(
    val displayTransport: CommunicationTransport,
    val serviceTitle: String,
    val connectServiceAction: String,
    val disconnectActionLabel: String,
)
