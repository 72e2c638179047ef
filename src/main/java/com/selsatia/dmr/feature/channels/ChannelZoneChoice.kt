/*
 * Immutable value pairing a zone id and name with an integer nextPosition.
 */
package com.selsatia.dmr.feature.channels

data class ChannelZoneChoice(val id: String, val name: String, val nextPosition: Int)
