/*
 * Exposes codec.parseDevices as a function from response bytes to account devices.
 */
package com.selsatia.dmr.account

internal class DevicesParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> List<LinkdAccountDevice> {
    override fun invoke(bytes: ByteArray): List<LinkdAccountDevice> = codec.parseDevices(bytes)
}
