/*
 * Marks whether an input event is a press or a release.
 */
package com.selsatia.dmr.radio.api

enum class PhysicalInputEdge {
    DOWN,
    UP
}
