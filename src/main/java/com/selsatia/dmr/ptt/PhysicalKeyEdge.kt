package com.selsatia.dmr.ptt

/** Direction of a physical key event. */
enum class PhysicalKeyEdge {
    /**
     * Auto-repeat is not a separate edge. Callers pass it as a nonzero repeat count.
     */
    DOWN,
    UP,
}
