/*
 * Releases all service PTT while recovering the path, and rethrows the stored exception if that
 * release fails.
 */
package com.selsatia.dmr.service

internal suspend fun LinkdRadioService.recoverInterruptedPath() {
    releaseAllServicePtt("Recovering the interrupted communication path.")
        .getOrThrow()
}
