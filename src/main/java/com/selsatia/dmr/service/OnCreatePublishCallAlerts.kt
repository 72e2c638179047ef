package com.selsatia.dmr.service

private class OnCreatePublishCallAlerts(private val service: LinkdRadioService) :
    (String) -> Unit {

    /**
     * Usable as a plain (String) -> Unit; passes the cursor through unchanged.
     */
    override fun invoke(cursor: String) {
        service.publishAccountCallAlertNotifications(cursor)
    }
}
