package com.selsatia.dmr

import android.os.Build

/**
 * Decides whether a cellular Connect gesture may trigger the POST_NOTIFICATIONS runtime
 * prompt. The permission result is intentionally not used to authorize any cellular mutation.
 */
internal fun cellularNotificationPermissionGestureDecision(
    apiLevel: Int,
    permissionGranted: Boolean,
    permissionAlreadyRequested: Boolean,
    activityVisible: Boolean,
): CellularNotificationPermissionGestureDecision {
    // Checked first, so a hidden activity never prompts or connects, at any API level.
    if (!activityVisible) return CellularNotificationPermissionGestureDecision.REJECT_NOT_VISIBLE
    // POST_NOTIFICATIONS is a runtime permission only from API 33; asking at most once stops
    // repeat gestures from re-prompting.
    return if (apiLevel >= Build.VERSION_CODES.TIRAMISU &&
        !permissionGranted &&
        !permissionAlreadyRequested
    ) {
        CellularNotificationPermissionGestureDecision.REQUEST_PERMISSION
    } else {
        // Granted, already asked, or below API 33: connect proceeds without prompting.
        CellularNotificationPermissionGestureDecision.CONTINUE_CONNECT
    }
}

/**
 * The permission result callback never mutates the radio, whatever the result.
 */
internal fun permissionResultCallbackMayMutateRadio(granted: Boolean): Boolean = false
