/*
 * Enumerates the five states a call alert can be in.
 */
package com.selsatia.dmr.core.model

enum class LinkdCallAlertState {
    PENDING,
    ACCEPTED,
    DECLINED,
    EXPIRED,
    CANCELLED,
}
