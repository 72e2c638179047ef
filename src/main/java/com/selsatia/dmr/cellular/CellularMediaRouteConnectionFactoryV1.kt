package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity

/**
 * Creates a media route connection for an authorized relay binding of a control session.
 */
fun interface CellularMediaRouteConnectionFactoryV1 {
    /**
     * The returned connection is AutoCloseable, so the caller owns it and must close it.
     */
    fun create(
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
        identity: VerifiedCellularIdentity,
        trustPolicy: CellularTlsTrustPolicyV1,
        ticketIssuer: CellularMediaTicketIssuerV1,
    ): CellularMediaRouteConnectionV1
}
