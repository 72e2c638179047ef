/*
 * Checks whether service authorization allows the CONNECT operation on the given transport, and
 * returns only that yes-or-no answer as a Boolean.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation

internal suspend fun LinkdRadioService.isConnectAuthorized(
    transport: CommunicationTransport
): Boolean = serviceAuthorizationAllows(
    transport = transport,
    operation = TransportAuthorizationOperation.CONNECT,
)
