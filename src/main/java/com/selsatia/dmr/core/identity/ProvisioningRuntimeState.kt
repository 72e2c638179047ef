package com.selsatia.dmr.core.identity

/**
 * Names whether provisioning is UNAVAILABLE or READY, with no logic attached.
 */
enum class ProvisioningRuntimeState {
    UNAVAILABLE,
    READY,
}
