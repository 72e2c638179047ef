/*
 * Hands out the service status's programming lease availability check as a no-argument function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

internal fun oldOwnerReleasedLeaseAvailable(serviceStatus: RadioServiceStatus): () -> Boolean =
    serviceStatus::cpsProgrammingLeaseAvailable
