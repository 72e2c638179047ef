/*
 * Enumerates the three kinds of call that a communication event can carry.
 */
package com.selsatia.dmr.engine.api

enum class CommunicationCallType {
    GROUP,
    PRIVATE,
    ALL_CALL
}
