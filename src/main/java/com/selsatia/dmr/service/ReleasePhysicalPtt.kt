/*
 * Asks the service's physical PTT input manager to release, and returns no result.
 */
package com.selsatia.dmr.service

internal class ReleasePhysicalPtt(private val service: LinkdRadioService) {
    suspend operator fun invoke() {
        service.physicalPttInputManager.release()
    }
}
