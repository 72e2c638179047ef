/*
 * Runs the store downgrade on the IO dispatcher, suspending until its Int result returns.
 */
package com.selsatia.dmr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downgradeFabricatedInteropClaimsOnIo(model: AppViewModel): Int =
    withContext(Dispatchers.IO) {
        downgradeFabricatedInteropClaimsOnStore(model)
    }
