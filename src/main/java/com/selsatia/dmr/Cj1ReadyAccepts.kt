/*
 * Hands out the service status's accepts check as a function of a Long receipt.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

internal fun cj1ReadyAccepts(serviceStatus: RadioServiceStatus): (Long) -> Boolean =
    serviceStatus::accepts
