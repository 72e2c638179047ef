/*
 * Authorization modes for a talkgroup; Talkgroup defaults to LOCAL_OFFLINE.
 */
package com.selsatia.dmr.core.model

enum class TalkgroupAuthorization { LOCAL_OFFLINE, PROVISIONED }
