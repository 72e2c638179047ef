/*
 * Pairs an on/off flag with the delivery mode for call alerts.
 */
package com.selsatia.dmr.core.model

data class LinkdCallAlertCapability(
    val enabled: Boolean,
    val delivery: LinkdCallAlertDelivery,
)
