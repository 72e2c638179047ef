/*
 * Bundles one timestamped diagnostic capture of module, transport, thermal and reconnect snapshots
 * plus two counters.
 */
package com.selsatia.dmr.core.model

data class PrivacySafeDiagnosticInput(
    val capturedAtMs: Long,
    val module: DiagnosticModuleSnapshot,
    val transport: DiagnosticTransportSnapshot,
    val thermal: DiagnosticThermalSnapshot,
    val reconnect: DiagnosticReconnectState,
    val droppedFrameCount: Long,
    val transportChangeCount: Int,
) {
    /**
     * A negative timestamp or count throws IllegalArgumentException at construction; zero is
     * accepted.
     */
    init {
        require(capturedAtMs >= 0)
        require(droppedFrameCount >= 0)
        require(transportChangeCount >= 0)
    }
}
