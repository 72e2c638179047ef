package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel
import com.selsatia.dmr.feature.cellular.OperationsIntent

/** Dispatches a professional-operations intent. */
fun professionalOperationsDispatch(
    accountViewModel: AccountViewModel,
): (OperationsIntent) -> Unit = accountViewModel::dispatchProfessionalOperations
