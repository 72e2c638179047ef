/*
 * Wraps the codec as a function from response bytes to a completed admin action, via
 * parseAdminAction.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdCompletedAdminAction

private class AdminActionParser(private val codec: AccountJsonCodec) : (ByteArray) -> LinkdCompletedAdminAction {
    override fun invoke(body: ByteArray): LinkdCompletedAdminAction = codec.parseAdminAction(body)
}
