package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Reconciles the pending admin action. */
fun adminActionReconcile(accountViewModel: AccountViewModel): () -> Unit =
    accountViewModel::reconcilePendingAdminAction
