/*
 * Maps each connection-info report to an action through one shared atomic state that moves once
 * from AWAITING to FORMED or TIMED_OUT and never back. observe and tryTimeout race for that single
 * transition, so exactly one of them wins it.
 */
package com.selsatia.dmr.engine.mesh

import java.util.concurrent.atomic.AtomicReference

/** Thread-safe one-shot guard for Wi-Fi Direct formation outcomes. */
internal class WifiDirectConnectionFormationGate {
    private val state = AtomicReference(WifiDirectConnectionFormationState.AWAITING)

    fun observe(isGroupFormed: Boolean): WifiDirectConnectionInfoAction {
        if (isGroupFormed) {
            // A failed compareAndSet means another thread changed the state first; looping
            // re-reads it and answers from the new value.
            while (true) {
                when (state.get()) {
                    WifiDirectConnectionFormationState.AWAITING -> {
                        if (state.compareAndSet(
                                WifiDirectConnectionFormationState.AWAITING,
                                WifiDirectConnectionFormationState.FORMED,
                            )
                        ) {
                            return WifiDirectConnectionInfoAction.GROUP_FORMED
                        }
                    }

                    WifiDirectConnectionFormationState.FORMED ->
                        return WifiDirectConnectionInfoAction.GROUP_FORMED
                    // The timeout won the race, so a late formed report is ignored.
                    WifiDirectConnectionFormationState.TIMED_OUT ->
                        return WifiDirectConnectionInfoAction.IGNORE_PRE_FORMATION
                }
            }
        }
        // A not-formed report signals loss only after formation; for example, while still AWAITING
        // it returns IGNORE_PRE_FORMATION and leaves the state unchanged.
        return if (state.get() == WifiDirectConnectionFormationState.FORMED) {
            WifiDirectConnectionInfoAction.CONNECTION_LOST
        } else {
            WifiDirectConnectionInfoAction.IGNORE_PRE_FORMATION
        }
    }

    /**
     * True only for the caller that moves AWAITING to TIMED_OUT; false once formed or already
     * timed out.
     */
    fun tryTimeout(): Boolean =
        state.compareAndSet(
            WifiDirectConnectionFormationState.AWAITING,
            WifiDirectConnectionFormationState.TIMED_OUT,
        )

    fun isAwaitingFormation(): Boolean =
        state.get() == WifiDirectConnectionFormationState.AWAITING
}
