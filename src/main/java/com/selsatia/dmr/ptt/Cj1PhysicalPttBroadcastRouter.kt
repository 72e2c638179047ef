/*
 * Turns the transmit-start and transmit-end broadcast actions into physical key edges. Repeated
 * starts collapse into one DOWN, every end action sends UP, and release sends UP only after a DOWN
 * that has not been matched by an UP.
 */
package com.selsatia.dmr.ptt

internal class Cj1PhysicalPttBroadcastRouter(
    private val onEdge: (PhysicalKeyEdge) -> Unit,
) {
    private var downDelivered: Boolean = false

    /**
     * Returns true only for the two known actions, so the caller can tell whether the broadcast
     * was consumed.
     */
    fun handle(action: String?): Boolean =
        when (action) {
            Cj1PhysicalPttBroadcasts.ACTION_DOWN -> {
                if (!downDelivered) {
                    downDelivered = true
                    onEdge(PhysicalKeyEdge.DOWN)
                }
                true
            }

            Cj1PhysicalPttBroadcasts.ACTION_UP -> {
                downDelivered = false
                onEdge(PhysicalKeyEdge.UP)
                true
            }

            else -> false
        }

    fun release() {
        if (!downDelivered) return
        downDelivered = false
        onEdge(PhysicalKeyEdge.UP)
    }
}
