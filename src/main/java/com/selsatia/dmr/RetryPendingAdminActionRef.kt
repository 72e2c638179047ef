/*
 * Returns the account view model's retryPendingAdminAction, bound to that instance, as a
 * no-argument function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun retryPendingAdminActionRef(
    viewModel: AccountViewModel
): () -> Unit = viewModel::retryPendingAdminAction
