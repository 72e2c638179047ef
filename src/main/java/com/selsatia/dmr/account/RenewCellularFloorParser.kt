package com.selsatia.dmr.account

/**
 * Maps body bytes to a non-null cellular floor lease through the codec's parseCellularFloorLease.
 */
private class RenewCellularFloorParser(private val codec: AccountJsonCodec) : (ByteArray) -> AccountCellularFloorLease {
    override fun invoke(body: ByteArray): AccountCellularFloorLease = codec.parseCellularFloorLease(body)
}
