/*
 * Sorts deletion participants in ascending order of their id using compareValues. Equal ids
 * compare as zero, so the order between them depends on the sort used.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.LocalDataDeletionParticipant

private class LocalDataDeletionParticipantIdComparator : Comparator<LocalDataDeletionParticipant> {
    override fun compare(
        left: LocalDataDeletionParticipant,
        right: LocalDataDeletionParticipant,
    ): Int = compareValues(
        left.localDataDeletionParticipantId,
        right.localDataDeletionParticipantId,
    )
}
