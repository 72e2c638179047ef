/*
 * Bundles polled call alerts with the wait before polling again.
 */
package com.selsatia.dmr.core.model

data class LinkdCallAlertSnapshot(
    val alerts: List<LinkdCallAlert>,
    val pollAfterMillis: Long,
) {
    init {
        require(alerts.size <= MAXIMUM_CALL_ALERTS) { "RADIO_CALL_ALERTS_TOO_LARGE" }
        // A delay of 2999 ms fails here; 3000 ms passes.
        require(pollAfterMillis >= MINIMUM_CALL_ALERT_POLL_MILLIS) { "RADIO_CALL_ALERT_POLL_INTERVAL_INVALID" }
    }

    companion object {
        const val MAXIMUM_CALL_ALERTS = 20
        const val MINIMUM_CALL_ALERT_POLL_MILLIS = 3_000L
    }
}
