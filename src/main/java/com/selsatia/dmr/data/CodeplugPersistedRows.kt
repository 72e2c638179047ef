/*
 * Checks whether two codeplugs would persist identical rows, comparing the profile and privacy
 * metadata directly and each list through an id-keyed map.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.Zone

object CodeplugPersistedRows {
    /**
     * Compares two codeplugs row by row, matching list entries by id so that
     * their order does not matter.
     */
    fun same(left: Codeplug?, right: Codeplug?): Boolean =
        if (left == null || right == null) {
            // With a null side, the result is true only if both are null.
            left == right
        } else {
            left.profile == right.profile &&
                left.zones.sameById(right.zones, Zone::id) &&
                left.channels.sameById(right.channels, RadioChannel::id) &&
                left.contacts.sameById(right.contacts, Contact::id) &&
                left.rxGroupLists.sameById(right.rxGroupLists) { it.id } &&
                left.scanLists.sameById(right.scanLists) { it.id } &&
                left.privacyProfileMetadata == right.privacyProfileMetadata
        }

    private fun <T> List<T>.sameById(other: List<T>, id: (T) -> String): Boolean {
        val left = associateBy(id)
        val right = other.associateBy(id)
        // The size checks reject duplicate ids: two rows with id "a" collapse to one map entry, so
        // a map size of 1 against a list size of 2 gives false.
        return left.size == size && right.size == other.size && left == right
    }
}
