/*
 * Releases all service PTT, giving user stop as the reason; getOrThrow turns a failed Result into
 * a thrown exception.
 */
package com.selsatia.dmr.service

internal class ReleaseAllForUserStop(private val service: LinkdRadioService) {
    suspend operator fun invoke() {
        service.releaseAllServicePtt("Radio stopped by the user.").getOrThrow()
    }
}
