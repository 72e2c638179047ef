/*
 * Each PTT source holds one distinct bit: TOUCH 1, PHYSICAL 2, BLUETOOTH 4.
 */
package com.selsatia.dmr.ptt

public enum class PttSource(internal val bit: Int) {
    TOUCH(1 shl 0),
    PHYSICAL(1 shl 1),
    BLUETOOTH(1 shl 2),
}
