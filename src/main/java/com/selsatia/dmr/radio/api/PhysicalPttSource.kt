/*
 * Publishes a pressed flag as a StateFlow that can be read now or observed for changes.
 */
package com.selsatia.dmr.radio.api

import kotlinx.coroutines.flow.StateFlow

interface PhysicalPttSource {
    val pressed: StateFlow<Boolean>
}
