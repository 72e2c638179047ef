package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.api.PrivacyWriteRequest

/**
 * Privacy restore instruction for an owner test.
 */
internal sealed interface Cj1OwnerTestPrivacyRestoreInstruction {
    /**
     * Restore privacy using the given material.
     *
     * @property material Privacy write request to apply.
     */
    data class Enable(val material: PrivacyWriteRequest) : Cj1OwnerTestPrivacyRestoreInstruction

    /** Disable privacy. */
    object Disable : Cj1OwnerTestPrivacyRestoreInstruction
}
