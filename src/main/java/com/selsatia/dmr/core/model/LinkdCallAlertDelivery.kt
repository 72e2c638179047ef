/*
 * Lists call-alert delivery modes; only active-session polling exists.
 */
package com.selsatia.dmr.core.model

enum class LinkdCallAlertDelivery {
    ACTIVE_SESSION_POLL,
}
