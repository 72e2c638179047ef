/*
 * Exposes the codec's parseCellularAuthorizationLease as a function from body bytes to an
 * authorization lease.
 */
package com.selsatia.dmr.account

private class CellularAuthorizationLeaseParser(private val codec: AccountJsonCodec) : (ByteArray) -> AccountCellularAuthorizationLease {
    override fun invoke(body: ByteArray): AccountCellularAuthorizationLease = codec.parseCellularAuthorizationLease(body)
}
