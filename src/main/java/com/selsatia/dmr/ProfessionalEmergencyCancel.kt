package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Cancels a professional emergency. */
fun professionalEmergencyCancel(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::cancelProfessionalEmergency
