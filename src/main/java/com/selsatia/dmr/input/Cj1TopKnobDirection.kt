package com.selsatia.dmr.input

/**
 * Physical transfer direction reported by the CJ1 top wheel.
 */
enum class Cj1TopKnobDirection(val delta: Int) {
    /**
     * delta is the signed step: NEXT moves forward one, PREVIOUS back one.
     */
    NEXT(1),
    PREVIOUS(-1),
}
