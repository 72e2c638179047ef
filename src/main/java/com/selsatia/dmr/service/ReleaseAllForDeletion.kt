/*
 * Releases all service PTT, giving data deletion as the reason; getOrThrow turns a failed Result
 * into a thrown exception.
 */
package com.selsatia.dmr.service

internal class ReleaseAllForDeletion(private val service: LinkdRadioService) {
    suspend operator fun invoke() {
        service.releaseAllServicePtt("Local data deletion is in progress.").getOrThrow()
    }
}
