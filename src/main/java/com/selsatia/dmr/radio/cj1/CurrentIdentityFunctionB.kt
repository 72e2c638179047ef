/*
 * Bound zero-argument function that calls current() on its receiver. The receiver must be
 * Cj1UartDeviceIdentity.Companion, or invoke throws ClassCastException.
 */
package com.selsatia.dmr.radio.cj1

import kotlin.jvm.internal.FunctionReferenceImpl

private class CurrentIdentityFunctionB(target: Any) : FunctionReferenceImpl(
    0,
    target,
    Cj1UartDeviceIdentity.Companion::class.java,
    "current",
    "current()Lcom/selsatia/dmr/radio/cj1/Cj1UartDeviceIdentity;",
    0
), () -> Cj1UartDeviceIdentity {
    override fun invoke(): Cj1UartDeviceIdentity {
        return (receiver as Cj1UartDeviceIdentity.Companion).current()
    }
}
