/*
 * The fence's states: idle, owned, preempting an add-on, or in a safety fault.
 */
package com.selsatia.dmr.ptt

public enum class TransportPttFencePhase {
    IDLE,
    OWNED,
    PREEMPTING_ADD_ON,
    SAFETY_FAULT,
}
