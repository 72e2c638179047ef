/*
 * Groups the roster and presence flags with call-alert, private-calling and admin-action
 * capabilities; the companion supplies an all-disabled default.
 */
package com.selsatia.dmr.core.model

data class LinkdRadioCapabilities(
    val roster: Boolean,
    val presence: Boolean,
    val callAlerts: LinkdCallAlertCapability,
    val privateCalling: LinkdPrivateCallingCapability,
    val adminActions: LinkdAdminActionsCapability
) {
    companion object {
        /**
         * Every feature off; private calling's reason is SERVER_CAPABILITY_UNAVAILABLE and admin
         * actions get an empty set.
         */
        val Unavailable = LinkdRadioCapabilities(
            roster = false,
            presence = false,
            callAlerts = LinkdCallAlertCapability(false, LinkdCallAlertDelivery.ACTIVE_SESSION_POLL),
            privateCalling = LinkdPrivateCallingCapability(false, "SERVER_CAPABILITY_UNAVAILABLE"),
            adminActions = LinkdAdminActionsCapability(false, emptySet())
        )
    }
}
