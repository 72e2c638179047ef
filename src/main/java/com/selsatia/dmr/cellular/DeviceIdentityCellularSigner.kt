/*
 * Adapts a device identity signer to the cellular media signer interface by passing each payload
 * straight to it.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.cellular.CellularMediaDeviceSignerV1

internal class DeviceIdentityCellularSigner(
    private val signer: DeviceIdentitySigner,
) : CellularMediaDeviceSignerV1 {
    override fun sign(payload: ByteArray): ByteArray = signer.sign(payload)
}
