package com.selsatia.dmr.core.model

/**
 * Radio model and module firmware targeted by the owner ARC4 test, with its key parameters.
 */
object Cj1V012Arc4OwnerTestTarget {
    const val DEVICE_MODEL = "CJ_1UV"
    const val MODULE_FIRMWARE = "DMR003N.UV4P.V012"
    const val FIELD_VERIFIED_KEY_ID = 1
    const val ALGORITHM_SELECTOR = 1
    /**
     * The range 0 to 255 fits one unsigned byte.
     */
    const val KEY_ID_MINIMUM = 0
    const val KEY_ID_MAXIMUM = 255
    /**
     * Five bytes make a 40-bit key.
     */
    const val KEY_BYTES = 5
}
