/*
 * Holds one authorization outcome: whether access is granted, whether device binding was checked,
 * and the reason. The reason is mapped to a fixed display string. The when covers every reason
 * constant and is used as an expression, so a new enum entry fails to compile until it gets a
 * branch here.
 */
package com.selsatia.dmr

internal data class OwnerTestCj1Arc4AuthorizationDecision(
    val authorized: Boolean,
    val deviceBindingChecked: Boolean,
    val reason: OwnerTestCj1Arc4AuthorizationReason
) {
    /** Human-readable status for the decision reason. */
    val safeStatus: String
        get() = when (reason) {
            // safeStatus depends only on reason; authorized and deviceBindingChecked never change
            // the text.
            OwnerTestCj1Arc4AuthorizationReason.AUTHORIZED ->
                "AUTHORIZED: bound spare, CJ_1UV, V012, selector 1"
            // Two reasons produce an AUTHORIZED string: this public-beta path and the bound-spare
            // path above.
            OwnerTestCj1Arc4AuthorizationReason.PUBLIC_BETA_AUTHORIZED ->
                "AUTHORIZED: CJ_1UV public beta, V012, selector-1 prerequisite"
            // Each reason from here on is non-authorized and starts with "Blocked:" or
            // "Unavailable", except MODULE_NOT_CONNECTED.
            OwnerTestCj1Arc4AuthorizationReason.BUILD_DISABLED ->
                "Unavailable in this build"
            OwnerTestCj1Arc4AuthorizationReason.SELECTOR_READBACK_NOT_CONFIRMED ->
                "Blocked: selector-1 readback receipt absent"
            OwnerTestCj1Arc4AuthorizationReason.SELECTOR_READBACK_WRONG_VALUE ->
                "Blocked: selector readback is not 1"
            OwnerTestCj1Arc4AuthorizationReason.DEVICE_MODEL_MISMATCH ->
                "Blocked: this is not the authorized CJ_1UV spare"
            OwnerTestCj1Arc4AuthorizationReason.DEVICE_RECEIPT_MISSING ->
                "Blocked: spare-device receipt absent"
            OwnerTestCj1Arc4AuthorizationReason.DEVICE_BINDING_UNAVAILABLE ->
                "Blocked: spare-device binding cannot be read"
            OwnerTestCj1Arc4AuthorizationReason.DEVICE_BINDING_MISMATCH ->
                "Blocked: spare-device binding mismatch"
            // This reason is worded as a next step, not a block.
            OwnerTestCj1Arc4AuthorizationReason.MODULE_NOT_CONNECTED ->
                "Bound spare confirmed; connect the V012 radio module"
            OwnerTestCj1Arc4AuthorizationReason.MODULE_FIRMWARE_MISMATCH ->
                "Blocked: connected module is not DMR003N.UV4P.V012"
        }
}
