package com.selsatia.dmr.service

private class OnStartCommandStopSelfResult(private val service: LinkdRadioService) :
    (Int) -> Boolean {

    /**
     * Stops only when startId matches the latest start; returns whether it stopped.
     */
    override fun invoke(startId: Int): Boolean =
        service.stopSelfResult(startId)
}
