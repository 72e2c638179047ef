/*
 * Wraps a cancel callback as a no-argument action that cancels one specific outgoing call alert by
 * its id.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.ui.UniversalOutgoingCallAlertUi

private class CancelCallAlertAction(
    private val onCancelCallAlert: (String) -> Unit,
    private val alert: UniversalOutgoingCallAlertUi,
) : () -> Unit {
    override fun invoke() {
        onCancelCallAlert(alert.id)
    }
}
