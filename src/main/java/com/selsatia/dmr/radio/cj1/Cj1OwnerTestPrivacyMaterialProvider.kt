package com.selsatia.dmr.radio.cj1

/**
 * Provides the privacy restore instruction for an owner test.
 */
internal interface Cj1OwnerTestPrivacyMaterialProvider {
    /**
     * Return the persisted restore instruction.
     */
    fun openPersistedInstruction(): Cj1OwnerTestPrivacyRestoreInstruction
}
