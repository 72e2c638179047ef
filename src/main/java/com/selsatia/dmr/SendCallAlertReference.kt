/*
 * Exposes sendCallAlert of the receiving AccountViewModel as a bound String callback.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun AccountViewModel.sendCallAlertReference(): (String) -> Unit = ::sendCallAlert
