/*
 * Exposes the current device-health snapshot as a state flow that consumers observe.
 */
package com.selsatia.dmr.platform

import kotlinx.coroutines.flow.StateFlow

interface DeviceHealthSource {
    val state: StateFlow<DeviceHealthSnapshot>
}
