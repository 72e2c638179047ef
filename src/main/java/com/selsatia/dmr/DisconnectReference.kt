/*
 * Exposes disconnect of the receiving AppViewModel as a bound no-argument callback.
 */
package com.selsatia.dmr

internal fun AppViewModel.disconnectReference(): () -> Unit = ::disconnect
