/*
 * Bundles radio-service, root, daemon and hardware-access status with the app version; only two
 * fields lack defaults.
 */
package com.selsatia.dmr.feature.settings

data class SystemIntegrationState(
    val radioServiceRunning: Boolean,
    val rootRequired: Boolean = false,
    val daemonAvailable: Boolean = false,
    val hardwareAccessSummary: String = "Hardware access not yet reported",
    val appVersion: String
)
