/*
 * Cancels the provisioning job and waits for it to end, returning null when no job is set.
 */
package com.selsatia.dmr

import kotlinx.coroutines.cancelAndJoin

internal suspend fun AppViewModel.cancelProvisioningJobAndJoin(): Unit? {
            return provisioningJob?.cancelAndJoin()
        }
