/*
 * Exposes declineCallAlert of the receiving AccountViewModel as a bound String callback.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun AccountViewModel.declineCallAlertReference(): (String) -> Unit = ::declineCallAlert
