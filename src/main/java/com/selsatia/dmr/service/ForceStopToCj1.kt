/*
 * Forces the service's PTT coordinator to stop, with a fixed reason about returning control to
 * CJ-1 RF.
 */
package com.selsatia.dmr.service

internal class ForceStopToCj1(private val service: LinkdRadioService) {
    suspend operator fun invoke() {
        service.pttCoordinator.forceStop("Returning control to CJ-1 RF.")
    }
}
