package com.selsatia.dmr.cps

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reports whether a CPS import left a durable rollback receipt behind (CpsRollbackStore's
 * directory), read anew on every call.
 */
@Singleton
class CpsDurableRecoveryFence @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val rollbackRoot = File(context.noBackupFilesDir, "cps-rollback-v1")

    fun isPending(): Boolean =
        rollbackRoot.listFiles().orEmpty().any { CpsBridgeContract.validTokenOrNull(it.name) != null }
}
