/*
 * Wraps codec.parseCallAlerts as a byte-array function, turning response bytes into a call alert
 * snapshot.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot

internal class CallAlertsParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> LinkdCallAlertSnapshot {
    override fun invoke(bytes: ByteArray): LinkdCallAlertSnapshot = codec.parseCallAlerts(bytes)
}
