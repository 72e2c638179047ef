package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Resolves a professional emergency. */
fun professionalEmergencyResolve(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::resolveProfessionalEmergency
