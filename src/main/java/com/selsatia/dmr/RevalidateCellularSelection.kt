/*
 * Revalidates a saved cellular selection snapshot through the account view model and returns its
 * Result, which holds a connect authorization receipt on success.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountCellularConnectAuthorizationReceipt
import com.selsatia.dmr.account.AccountCellularSelectionSnapshot
import com.selsatia.dmr.account.AccountViewModel

private suspend fun revalidateCellularSelection(
    accountViewModel: AccountViewModel,
    snapshot: AccountCellularSelectionSnapshot
): Result<AccountCellularConnectAuthorizationReceipt> {
    return accountViewModel.revalidateSelectedTalkgroupForCellularConnect(snapshot)
}
