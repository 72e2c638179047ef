/*
 * Orders deletion participants by their participant id in natural order. If an id is null,
 * compareValues sorts it first.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.LocalDataDeletionParticipant

internal class LocalDataDeletionParticipantComparator<T> : Comparator<LocalDataDeletionParticipant> {
    override fun compare(a: LocalDataDeletionParticipant, b: LocalDataDeletionParticipant) =
        compareValues(a.localDataDeletionParticipantId, b.localDataDeletionParticipantId)
}
