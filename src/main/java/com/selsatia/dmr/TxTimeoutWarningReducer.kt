package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType

/** The pending transmit-timeout warning: set by the warning, cleared when the transmit or link ends. */
internal fun reduceTxTimeoutWarning(current: String?, event: RadioEvent): String? = when (event.type) {
    RadioEventType.TX_TIMEOUT_WARNING -> event.message ?: "Transmit timeout approaching."
    RadioEventType.TX_STARTED,
    RadioEventType.TX_ENDED,
    RadioEventType.TX_TIMEOUT,
    RadioEventType.DISCONNECTED,
    RadioEventType.FAULT -> null
    else -> current
}
