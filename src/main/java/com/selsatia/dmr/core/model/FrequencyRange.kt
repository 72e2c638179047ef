/*
 * Describes an inclusive frequency band in hertz that is checked when it is built.
 */
package com.selsatia.dmr.core.model

data class FrequencyRange(
    val startHz: Long,
    val endInclusiveHz: Long,
) {
    init {
        require(startHz > 0L)
        // Equal ends are allowed: 100..100 contains only 100.
        require(endInclusiveHz >= startHz)
    }

    fun contains(frequencyHz: Long): Boolean = frequencyHz in startHz..endInclusiveHz
}
