/*
 * Returns the account view model's sendCallAlert, bound to that instance, as a String-taking
 * function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun sendCallAlertRef(
    viewModel: AccountViewModel
): (String) -> Unit = viewModel::sendCallAlert
