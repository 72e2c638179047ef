/*
 * Policy outcomes: request permission, continue connecting, or reject because the activity isn't
 * visible.
 */
package com.selsatia.dmr

internal enum class CellularNotificationPermissionGestureDecision {
    REQUEST_PERMISSION,
    CONTINUE_CONNECT,
    REJECT_NOT_VISIBLE,
}
