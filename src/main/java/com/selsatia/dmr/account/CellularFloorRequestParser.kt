package com.selsatia.dmr.account

/**
 * Turns body bytes into a cellular floor lease through parseCellularFloorLease, with a nullable
 * result type.
 */
private class CellularFloorRequestParser(private val codec: AccountJsonCodec) : (ByteArray) -> AccountCellularFloorLease? {
    override fun invoke(body: ByteArray): AccountCellularFloorLease? = codec.parseCellularFloorLease(body)
}
