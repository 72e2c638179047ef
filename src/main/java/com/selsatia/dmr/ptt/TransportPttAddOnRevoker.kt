package com.selsatia.dmr.ptt

/**
 * Revokes add-on leases on behalf of the primary owner; returns whether the revocation succeeded.
 */
public interface TransportPttAddOnRevoker {
    /**
     * This is a suspend function, so call it from a coroutine or another suspend function.
     */
    public suspend fun revokeForPrimary(ticket: TransportPttPreemptionTicket): Boolean
}
