/*
 * Publishes the latest transport failure summary as a nullable StateFlow that callers can observe.
 */
package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.flow.StateFlow

interface Cj1TransportFailureSource {
    val lastFailureSummary: StateFlow<String?>
}
