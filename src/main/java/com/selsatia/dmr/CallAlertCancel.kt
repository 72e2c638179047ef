package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Cancels a call alert. */
fun callAlertCancel(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::cancelCallAlert
