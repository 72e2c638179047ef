/*
 * Picks a response to a denied mesh permission from the platform identifiers, then runs it through
 * one of two suspend functions supplied by the caller.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.di.cj1RfPrimaryPlatform

fun meshPermissionDenialActionForPlatform(
    manufacturer: String,
    device: String,
    product: String,
): MeshPermissionDenialAction {
    // Only the platform check decides the action; nothing else changes the choice.
    return if (cj1RfPrimaryPlatform(manufacturer, device, product)) {
        MeshPermissionDenialAction.RETURN_TO_CJ1_RF
    } else {
        MeshPermissionDenialAction.DISCONNECT_SELECTED_ADD_ON
    }
}

suspend fun handleMeshPermissionDenial(
    action: MeshPermissionDenialAction,
    lockToCj1Rf: suspend () -> Result<Unit>,
    disconnectSelectedAddOn: suspend () -> Result<Unit>,
): Result<Unit> {
    // Exactly one callback runs per call, and its Result is returned unchanged.
    return when (action) {
        MeshPermissionDenialAction.RETURN_TO_CJ1_RF -> lockToCj1Rf()
        MeshPermissionDenialAction.DISCONNECT_SELECTED_ADD_ON -> disconnectSelectedAddOn()
    }
}
