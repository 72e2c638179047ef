/*
 * Returns the account view model's cancelCallAlert, bound to that instance, as a String-taking
 * function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun cancelCallAlertRef(
    viewModel: AccountViewModel
): (String) -> Unit = viewModel::cancelCallAlert
