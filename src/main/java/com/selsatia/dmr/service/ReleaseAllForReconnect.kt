/*
 * Releases all service PTT, giving reconnect as the reason; getOrThrow turns a failed Result into
 * a thrown exception.
 */
package com.selsatia.dmr.service

internal class ReleaseAllForReconnect(private val service: LinkdRadioService) {
    suspend operator fun invoke() {
        service.releaseAllServicePtt("Radio reconnect requested.").getOrThrow()
    }
}
