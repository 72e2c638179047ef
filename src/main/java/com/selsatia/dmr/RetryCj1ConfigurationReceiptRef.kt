/*
 * Wraps AccountViewModel.retryCj1ConfigurationReceipt, not AppViewModel, as a no-argument callback
 * object.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class RetryCj1ConfigurationReceiptRef(
    private val accountViewModel: AccountViewModel
) : Function0<Unit> {
    override fun invoke() {
        accountViewModel.retryCj1ConfigurationReceipt()
    }
}
