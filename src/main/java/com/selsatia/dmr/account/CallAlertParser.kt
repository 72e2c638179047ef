/*
 * Adapts the codec into a function turning response bytes into a call alert.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdCallAlert

private class CallAlertParser(private val codec: AccountJsonCodec) : (ByteArray) -> LinkdCallAlert {
    override fun invoke(body: ByteArray): LinkdCallAlert = codec.parseCallAlert(body)
}
