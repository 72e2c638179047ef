/*
 * Builds the cellular media runtime from the application context and account services.
 */
package com.selsatia.dmr.account

import android.content.Context

object AccountCellularMediaRuntimeFactory {
    /**
     * Uses the runtime's default room factory, coroutine scope, clock and process termination;
     * only the archive sink factory is supplied here.
     */
    internal fun create(
        context: Context,
        api: AccountApiClient,
        account: AccountCellularAuthorizationSource,
        incomingArchiveSinkFactory: AccountIncomingArchiveSinkFactory,
    ): AccountCellularMediaRuntime = AccountCellularLiveKitRuntimeV1(
        context = context.applicationContext,
        api = api,
        account = account,
        incomingArchiveSinkFactory = incomingArchiveSinkFactory,
    )
}
