/*
 * Binds this status's accepts check as a (Long) -> Boolean function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

private fun serviceGenerationAcceptor(status: RadioServiceStatus): (Long) -> Boolean =
    status::accepts
