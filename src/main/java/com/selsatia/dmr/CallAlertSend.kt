package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Sends a call alert. */
fun callAlertSend(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::sendCallAlert
