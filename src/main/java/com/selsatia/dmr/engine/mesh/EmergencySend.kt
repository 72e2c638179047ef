package com.selsatia.dmr.engine.mesh

/**
 * Routing state captured for one emergency send, or a failure carrying only
 * [errorCode].
 */
internal data class EmergencySend(
    val session: AndroidMeshLinkSession? = null,
    val channel: MeshChannel? = null,
    val routeId: String? = null,
    val routeEpoch: Long = 0L,
    val routeContinuityEpoch: Long = 0L,
    val epoch: Long = 0L,
    val errorCode: String? = null,
) {
    companion object {
        /**
         * A failure leaves every routing field null or 0, so errorCode is its only signal.
         */
        fun failure(code: String) = EmergencySend(errorCode = code)
    }
}
