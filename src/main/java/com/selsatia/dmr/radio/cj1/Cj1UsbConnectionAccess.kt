/*
 * Names the two access levels a Connected status can carry.
 */
package com.selsatia.dmr.radio.cj1

enum class Cj1UsbConnectionAccess {
    OWNER_VERIFIED,
    CONTROLLED_LAB_DISCOVERY,
}
