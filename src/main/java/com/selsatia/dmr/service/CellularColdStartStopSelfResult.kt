/*
 * Adapts the service's stopSelfResult into a function from start ID to its Boolean result.
 */
package com.selsatia.dmr.service

private class CellularColdStartStopSelfResult(private val service: LinkdRadioService) :
    (Int) -> Boolean {

    override fun invoke(startId: Int): Boolean =
        service.stopSelfResult(startId)
}
