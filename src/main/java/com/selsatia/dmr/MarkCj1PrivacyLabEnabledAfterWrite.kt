/*
 * Tells the owner-test lab store that the hardware write succeeded.
 */
package com.selsatia.dmr

fun AppViewModel.markCj1PrivacyLabEnabledAfterWrite() {
    ownerTestCj1PrivacyLabStore.markEnabledAfterSuccessfulHardwareWrite()
}
