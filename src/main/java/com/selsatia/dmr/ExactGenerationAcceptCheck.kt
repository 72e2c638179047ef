/*
 * Wraps RadioServiceStatus as a function that reports whether it accepts a Long token.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

private class ExactGenerationAcceptCheck(
    private val receiver: RadioServiceStatus,
) : (Long) -> Boolean {
    override fun invoke(token: Long): Boolean = receiver.accepts(token)
}
