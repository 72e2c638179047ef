package com.selsatia.dmr.service

/**
 * Cold-start promotion identified by the service generation and the integer
 * start id of one bootstrap entry.
 */
internal data class AccountCellularColdStartPromotion(
    val serviceGeneration: Long,
    val startId: Int,
)
