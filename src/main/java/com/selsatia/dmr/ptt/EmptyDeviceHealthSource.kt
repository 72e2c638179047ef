package com.selsatia.dmr.ptt

import com.selsatia.dmr.platform.DeviceHealthSnapshot
import com.selsatia.dmr.platform.DeviceHealthSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Inert, empty [DeviceHealthSource]. Always reports a default (empty) [DeviceHealthSnapshot]
 * that is never changed afterward.
 */
internal object EmptyDeviceHealthSource : DeviceHealthSource {
    /**
     * Created once with the object. Collectors get this default snapshot and never see another
     * emission.
     */
    override val state: StateFlow<DeviceHealthSnapshot> =
        MutableStateFlow(DeviceHealthSnapshot()).asStateFlow()
}
