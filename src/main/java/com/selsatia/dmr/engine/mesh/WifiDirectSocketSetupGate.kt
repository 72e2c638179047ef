package com.selsatia.dmr.engine.mesh

import java.util.concurrent.atomic.AtomicBoolean

/** Lets only the first caller claim Wi-Fi Direct socket setup. */
internal class WifiDirectSocketSetupGate {
    private val claimed = AtomicBoolean(false)

    /**
     * Never resets: after the first true, every later call returns false.
     */
    fun tryClaim(): Boolean = claimed.compareAndSet(false, true)
}
