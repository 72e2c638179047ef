package com.selsatia.dmr.ptt

/**
 * Only carries an owner and a generation number; this class checks neither value.
 */
internal class TransportPttPreemptionTicket(
    val owner: TransportPttOwner,
    internal val generation: Long,
)
