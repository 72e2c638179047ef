package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Retries the pending admin action. */
fun adminActionRetry(accountViewModel: AccountViewModel): () -> Unit =
    accountViewModel::retryPendingAdminAction
