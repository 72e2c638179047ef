/*
 * Wraps codec.parseAdminAction as a byte-array parser function that exchange can call on response
 * bytes.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdCompletedAdminAction

internal class AdminActionReceiptParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> LinkdCompletedAdminAction {
    override fun invoke(bytes: ByteArray): LinkdCompletedAdminAction = codec.parseAdminAction(bytes)
}
