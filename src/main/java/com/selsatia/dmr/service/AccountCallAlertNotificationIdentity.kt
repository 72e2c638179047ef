package com.selsatia.dmr.service

/**
 * Notification id and PendingIntent request codes for one call alert: the
 * notification itself and its open-application, accept, and decline actions.
 */
data class AccountCallAlertNotificationIdentity(
    val notificationId: Int,
    val openAppRequestCode: Int,
    val acceptRequestCode: Int,
    val declineRequestCode: Int,
)
