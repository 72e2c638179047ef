/*
 * Enforces a channel's transmit time limit. When the limit minus the pre-alert has passed and the
 * radio is still transmitting, it emits a warning. When the full limit has passed and the radio is
 * still transmitting, it stops the transmit. It then records a recoverable timeout error and
 * event, or sets a fault if the stop fails.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioError
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import kotlinx.coroutines.delay

internal suspend fun Cj1RadioController.runTransmitTimeout(channel: RadioChannel) {
    val timeoutSeconds = channel.timeoutSeconds.coerceIn(15, 255)
    // Example: a timeout of 10 is raised to 15, and a pre-alert of 20 is then cut to 14, so the
    // warning comes after 1 s and the stop 14 s later.
    val preAlertSeconds = channel.timeoutPreAlertSeconds.coerceIn(0, timeoutSeconds - 1)
    delay((timeoutSeconds - preAlertSeconds) * 1_000L)
    if (preAlertSeconds > 0 &&
        mutableState.value.operation == OperationState.TRANSMITTING
    ) {
        mutableEvents.emit(
            RadioEvent(
                RadioEventType.TX_TIMEOUT_WARNING,
                channelId = channel.id,
                message = "Transmit timeout in $preAlertSeconds seconds.",
            ),
        )
    }
    delay(preAlertSeconds * 1_000L)
    // The transmit may have ended during either wait; if so, nothing is stopped or reported.
    if (mutableState.value.operation != OperationState.TRANSMITTING) return
    txTimeoutJob = null
    stopTransmit().onSuccess {
        mutableState.value =
            mutableState.value.copy(
                lastError =
                    RadioError(
                        "TX_TIMEOUT",
                        "Transmit stopped by the timeout timer.",
                        recoverable = true,
                    ),
            )
        mutableEvents.emit(
            RadioEvent(
                RadioEventType.TX_TIMEOUT,
                channelId = channel.id,
                message = "Transmit stopped by the timeout timer.",
            ),
        )
    }.onFailure { setFault("CJ1_TX_TIMEOUT_STOP", it) }
}
