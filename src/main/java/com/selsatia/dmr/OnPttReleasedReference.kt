package com.selsatia.dmr

/**
 * Exposes onPttReleased of the receiving AppViewModel as a bound no-argument callback.
 */
internal fun AppViewModel.onPttReleasedReference(): () -> Unit = ::onPttReleased
