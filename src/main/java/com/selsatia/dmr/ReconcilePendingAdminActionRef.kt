/*
 * Returns the account view model's reconcilePendingAdminAction, bound to that instance, as a
 * no-argument function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal fun reconcilePendingAdminActionRef(
    viewModel: AccountViewModel
): () -> Unit = viewModel::reconcilePendingAdminAction
