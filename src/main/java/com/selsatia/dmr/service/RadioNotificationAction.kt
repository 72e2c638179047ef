/*
 * Actions the radio service's notification can request, by constant.
 */
package com.selsatia.dmr.service

enum class RadioNotificationAction {
    STOP_TX,
    CONNECT,
    STOP_RADIO
}
