/*
 * Transport PTT owners: one RF primary and two add-ons, cellular and mesh.
 */
package com.selsatia.dmr.ptt

public enum class TransportPttOwner {
    CJ1_RF_PRIMARY,
    CELLULAR_ADD_ON,
    MESH_ADD_ON,
}
