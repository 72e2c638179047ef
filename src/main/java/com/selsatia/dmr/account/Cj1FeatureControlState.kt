/*
 * Holds the feature's control-screen state: the latest snapshot, the operation in progress,
 * receipt records, the last reported state, and a user notice or error. Every field defaults to
 * null, or to false for the recovery flag.
 */
package com.selsatia.dmr.account

data class Cj1FeatureControlState(
    val snapshot: Cj1FeatureSnapshot? = null,
    val busyOperation: Cj1FeatureOperation? = null,
    val receiptRecoveryReady: Boolean = false,
    val pendingConfigurationReceipt: Cj1PendingConfigurationReceipt? = null,
    val lastReportedState: Cj1FeatureState? = null,
    val lastConfigurationReceipt: Cj1ConfigurationReceipt? = null,
    val lastDiagnosticReceipt: Cj1DiagnosticReceipt? = null,
    val notice: String? = null,
    val error: String? = null,
)
