/*
 * Bundles an owner with a generation readable only within this module.
 */
package com.selsatia.dmr.ptt

class TransportPttPreemptionTicket(
    val owner: TransportPttOwner,
    internal val generation: Long,
)
