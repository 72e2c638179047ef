/*
 * Records one privacy verification run for a profile and firmware combination, with one pass flag
 * per test.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class PrivacyVerificationRecord(
    val profileId: String,
    val moduleFirmware: String,
    val appVersion: String,
    val motorolaModelAndFirmware: String,
    val directBidirectional: Boolean,
    val repeaterBidirectional: Boolean,
    val slotOne: Boolean,
    val slotTwo: Boolean,
    val groupCall: Boolean,
    val privateCall: Boolean,
    val lateEntry: Boolean,
    val wrongKeyRejected: Boolean,
    val wrongKeyIdRejected: Boolean,
    val persistence: Boolean,
    val verifiedAt: Instant,
) {
    /**
     * True only when all ten flags are true, so a single false such as lateEntry fails the matrix;
     * it is recomputed on each read.
     */
    val passesFullMatrix: Boolean
        get() = directBidirectional && repeaterBidirectional && slotOne && slotTwo &&
            groupCall && privateCall && lateEntry && wrongKeyRejected && wrongKeyIdRejected &&
            persistence
}
