/*
 * Orders zones by position, smallest first; zones with equal positions compare as zero.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Zone

internal class MoveZoneSortedBy<out T> : Comparator<Zone> {
    override fun compare(a: Zone, b: Zone): Int = a.position.compareTo(b.position)
}
