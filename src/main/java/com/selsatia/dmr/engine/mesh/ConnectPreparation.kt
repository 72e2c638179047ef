/*
 * Outcome of preparing a connection: a configuration with an attempt, an error code from
 * failure(), or alreadyConnected() with only that flag set.
 */
package com.selsatia.dmr.engine.mesh

internal data class ConnectPreparation(
    val configuration: OfflineMeshConfiguration? = null,
    val attempt: ConnectAttempt? = null,
    val errorCode: String? = null,
    val wasAlreadyConnected: Boolean = false
) {
    companion object {
        fun failure(code: String) = ConnectPreparation(errorCode = code)
        fun alreadyConnected() = ConnectPreparation(wasAlreadyConnected = true)
    }
}
