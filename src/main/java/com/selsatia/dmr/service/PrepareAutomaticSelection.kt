/*
 * Releases all service PTT before automatic transport selection, and hands that release's Result
 * back to the caller.
 */
package com.selsatia.dmr.service

internal suspend fun LinkdRadioService.prepareAutomaticSelection(): Result<Unit> =
    releaseAllServicePtt("Preparing Automatic transport selection.")
