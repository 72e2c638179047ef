/*
 * Holds the outcome of a fallback check: the factories yield either a required fallback with its
 * reservation and disconnect snapshot, or a not-required result, with errorCode set only on
 * failure.
 */
package com.selsatia.dmr.engine.hybrid

internal data class AuthorizationFallback(
    val required: Boolean,
    val channelId: String? = null,
    val reservation: AuthorizationRevocationReservation? = null,
    val disconnect: DisconnectSnapshot? = null,
    val errorCode: String? = null
) {
    companion object {
        fun required(
            channelId: String?,
            reservation: AuthorizationRevocationReservation,
            disconnect: DisconnectSnapshot
        ): AuthorizationFallback = AuthorizationFallback(
            required = true,
            channelId = channelId,
            reservation = reservation,
            disconnect = disconnect
        )

        fun alreadyRf(): AuthorizationFallback = AuthorizationFallback(required = false)

        /**
         * As with alreadyRf, required is false here, so only the non-null errorCode tells the two
         * results apart.
         */
        fun failure(code: String): AuthorizationFallback = AuthorizationFallback(
            required = false,
            errorCode = code
        )
    }
}
