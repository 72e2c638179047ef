package com.selsatia.dmr.service

private class OnDestroyTeardownReleaseAll(private val service: LinkdRadioService) {

    suspend operator fun invoke() {
        // A failed release throws out of this call instead of returning.
        service.releaseAllServicePtt("Radio service stopping.").getOrThrow()
    }
}
