/*
 * Deletes a talkgroup only if it is marked LOCAL_OFFLINE; an unknown id returns quietly, and any
 * other authorization throws IllegalArgumentException.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.TalkgroupAuthorization

suspend fun LocalRadioRepository.deleteLocalTalkgroupRows(id: String) {
    val entity = database.talkgroupDao().get(id) ?: return
    if (entity.authorization != TalkgroupAuthorization.LOCAL_OFFLINE) {
        throw IllegalArgumentException("Provisioned talkgroups are removed only by signed provisioning.")
    }
    database.talkgroupDao().delete(id)
}
