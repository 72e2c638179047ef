package com.selsatia.dmr.account

/**
 * Turns response bytes into an account device through the codec's parseDevice.
 */
private class DeviceParser(private val codec: AccountJsonCodec) : (ByteArray) -> LinkdAccountDevice {
    override fun invoke(body: ByteArray): LinkdAccountDevice = codec.parseDevice(body)
}
