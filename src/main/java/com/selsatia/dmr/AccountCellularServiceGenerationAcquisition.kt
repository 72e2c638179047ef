/*
 * Pairs a positive service generation with an optional bootstrap request id.
 */
package com.selsatia.dmr

data class AccountCellularServiceGenerationAcquisition(
    val serviceGeneration: Long,
    val bootstrapRequestId: String? = null,
) {
    init {
        // Zero or negative values throw IllegalArgumentException at construction.
        require(serviceGeneration > 0L)
    }
}
