/*
 * Broadcast action strings that the router maps to key DOWN and UP.
 */
package com.selsatia.dmr.ptt

internal object Cj1PhysicalPttBroadcasts {
    const val ACTION_DOWN: String = "dmr.play.SEND_START"
    const val ACTION_UP: String = "dmr.play.SEND_END"
}
