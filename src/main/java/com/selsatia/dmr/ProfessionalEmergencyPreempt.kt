package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Preempts a professional emergency. */
fun professionalEmergencyPreempt(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::preemptProfessionalEmergency
