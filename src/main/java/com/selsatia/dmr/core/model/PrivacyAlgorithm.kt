package com.selsatia.dmr.core.model

/** Privacy algorithm identifiers, including NONE and UNKNOWN. */
enum class PrivacyAlgorithm {
    NONE,
    BASIC_PRIVACY,
    ARC4_40,
    DES_64,
    AES_128,
    AES_256,
    VENDOR_PROPRIETARY,
    /**
     * UNKNOWN is a separate value from NONE, not another name for it.
     */
    UNKNOWN,
}
