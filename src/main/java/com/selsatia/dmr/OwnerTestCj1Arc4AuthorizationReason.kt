/*
 * Lists every outcome the authorization can report. Two outcomes grant access, and each of the
 * others names one blocking condition.
 */
package com.selsatia.dmr

internal enum class OwnerTestCj1Arc4AuthorizationReason {
    AUTHORIZED,
    PUBLIC_BETA_AUTHORIZED,
    BUILD_DISABLED,
    SELECTOR_READBACK_NOT_CONFIRMED,
    SELECTOR_READBACK_WRONG_VALUE,
    DEVICE_MODEL_MISMATCH,
    DEVICE_RECEIPT_MISSING,
    DEVICE_BINDING_UNAVAILABLE,
    DEVICE_BINDING_MISMATCH,
    MODULE_NOT_CONNECTED,
    MODULE_FIRMWARE_MISMATCH
}
