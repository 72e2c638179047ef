/*
 * Returns the account view model's declineCallAlert, bound to that instance, as a String-taking
 * function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun declineCallAlertRef(
    viewModel: AccountViewModel
): (String) -> Unit = viewModel::declineCallAlert
