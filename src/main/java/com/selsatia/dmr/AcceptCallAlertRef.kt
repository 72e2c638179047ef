/*
 * Returns the account view model's acceptCallAlert, bound to that instance, as a String-taking
 * function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun acceptCallAlertRef(
    viewModel: AccountViewModel
): (String) -> Unit = viewModel::acceptCallAlert
