/*
 * Names every event that can move the radio between states as a closed set of singleton objects,
 * so a when over RadioTransition can cover all cases without an else.
 */
package com.selsatia.dmr.radio.api

sealed interface RadioTransition {
    data object Connect : RadioTransition
    data object Initialized : RadioTransition
    data object Fault : RadioTransition
    data object Disconnect : RadioTransition
    data object Recover : RadioTransition
    data object Connected : RadioTransition
    data object ScanStart : RadioTransition
    data object ScanStop : RadioTransition
    data object TransmitStart : RadioTransition
    data object TransmitStop : RadioTransition
    data object ReceiveStart : RadioTransition
    data object ReceiveStop : RadioTransition
}
