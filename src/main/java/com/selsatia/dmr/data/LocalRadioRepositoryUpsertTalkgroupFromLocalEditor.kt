/*
 * Saves a locally edited talkgroup after checking that no other row uses its talkgroup number. A
 * stored PROVISIONED talkgroup only takes a changed scanEnabled flag. Any other edit must arrive
 * as LOCAL_OFFLINE and is stored as given. Each rejected case throws IllegalArgumentException from
 * require.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.TalkgroupAuthorization

suspend fun LocalRadioRepository.upsertTalkgroupRows(talkgroup: Talkgroup) {
    val existing = database.talkgroupDao().get(talkgroup.id)?.toModel()
    // A row found under the same id is not a conflict, so re-saving a talkgroup with its own
    // unchanged number passes.
    val conflictingTalkgroupNumber = database.talkgroupDao().getByTalkgroupId(talkgroup.talkgroupId)
        ?.takeIf { it.id != talkgroup.id }
    require(conflictingTalkgroupNumber == null) {
        "Another talkgroup already uses TG ${talkgroup.talkgroupId}."
    }
    if (existing?.authorization == TalkgroupAuthorization.PROVISIONED) {
        require(talkgroup.authorization == TalkgroupAuthorization.PROVISIONED) {
            "Signed talkgroup authorization cannot be changed locally."
        }
        // Only the scan flag may be edited locally on a provisioned talkgroup.
        require(talkgroup.copy(scanEnabled = existing.scanEnabled, updatedAt = existing.updatedAt) == existing) {
            "Provisioned talkgroup fields are managed by signed provisioning."
        }
        // Only scanEnabled comes from the edit, and updatedAt keeps the stored value.
        database.talkgroupDao().upsert(existing.copy(scanEnabled = talkgroup.scanEnabled).toEntity())
    } else {
        require(talkgroup.authorization == TalkgroupAuthorization.LOCAL_OFFLINE) {
            "A local editor cannot create a provisioned talkgroup."
        }
        database.talkgroupDao().upsert(talkgroup.toEntity())
    }
}
