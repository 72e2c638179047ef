/*
 * Attaches a device health snapshot to a RadioState by delegating to withDeviceHealth.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.platform.DeviceHealthSnapshot

private fun RadioState.withRuntimeHealth(health: DeviceHealthSnapshot): RadioState = withDeviceHealth(health)
