/*
 * Only this module can create a lease or read its generation and id.
 */
package com.selsatia.dmr.ptt

public class TransportPttLease internal constructor(
    public val owner: TransportPttOwner,
    internal val generation: Long,
    internal val leaseId: Long,
)
