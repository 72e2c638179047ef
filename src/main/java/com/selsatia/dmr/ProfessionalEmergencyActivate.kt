package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Activates a professional emergency. */
fun professionalEmergencyActivate(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::activateProfessionalEmergency
