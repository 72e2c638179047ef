/*
 * The possible causes of a transport transition, from a manual choice to a rollback.
 */
package com.selsatia.dmr.engine.hybrid

enum class TransportTransitionReason {
    MANUAL,
    AUTOMATIC_QUALITY,
    SELECTED_TRANSPORT_FAILED,
    CELLULAR_ROLLBACK,
}
