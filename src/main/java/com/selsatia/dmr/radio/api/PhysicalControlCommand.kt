/*
 * Router output: either a PTT press or release edge, or a bound action.
 */
package com.selsatia.dmr.radio.api

sealed interface PhysicalControlCommand {
    data class PttEdge(val pressed: Boolean) : PhysicalControlCommand
    data class Invoke(val action: PhysicalControlAction) : PhysicalControlCommand
}
