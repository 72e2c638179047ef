/*
 * Lists the two responses available when mesh permission is denied.
 */
package com.selsatia.dmr.service

enum class MeshPermissionDenialAction {
    RETURN_TO_CJ1_RF,
    DISCONNECT_SELECTED_ADD_ON,
}
