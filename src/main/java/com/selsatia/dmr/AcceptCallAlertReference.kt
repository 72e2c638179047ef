/*
 * Exposes acceptCallAlert of the receiving AccountViewModel as a bound String callback.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun AccountViewModel.acceptCallAlertReference(): (String) -> Unit = ::acceptCallAlert
