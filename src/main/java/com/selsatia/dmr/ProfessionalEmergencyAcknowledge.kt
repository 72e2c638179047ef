package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

/** Acknowledges a professional emergency. */
fun professionalEmergencyAcknowledge(accountViewModel: AccountViewModel): (String) -> Unit =
    accountViewModel::acknowledgeProfessionalEmergency
