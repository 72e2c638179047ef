/*
 * Suspends until the service's running flow emits false.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.first

suspend fun AppViewModel.awaitServiceStopped() {
    serviceStatus.running.first { !it }
}
