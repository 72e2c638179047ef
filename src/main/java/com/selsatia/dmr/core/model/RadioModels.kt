/*
 * Transmit needs a clear channel if busy-channel lockout is on or admit criteria is anything but
 * ALWAYS.
 */
package com.selsatia.dmr.core.model

fun RadioChannel.requiresClearChannelForTransmit(): Boolean =
    busyChannelLockout || admitCriteria != AdmitCriteria.ALWAYS
