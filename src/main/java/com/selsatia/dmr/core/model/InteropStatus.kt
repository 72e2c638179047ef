/*
 * Lists six interoperability states as plain constants with no fields or behaviour.
 */
package com.selsatia.dmr.core.model

enum class InteropStatus {
    UNSUPPORTED,
    UNKNOWN,
    VENDOR_CLAIMED,
    LAB_PARTIAL,
    VERIFIED_MOTOTRBO,
    REQUIRES_REVERIFICATION,
}
