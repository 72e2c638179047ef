/*
 * Returns its Boolean argument unchanged, so true yields true.
 */
package com.selsatia.dmr

private class AppViewModelAwaitCj1ChannelOperationReady3 : suspend (Boolean) -> Boolean {
    override suspend fun invoke(it: Boolean): Boolean = it
}
