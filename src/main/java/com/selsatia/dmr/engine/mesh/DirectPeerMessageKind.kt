/*
 * Lists the five kinds of content a direct-peer message can carry.
 */
package com.selsatia.dmr.engine.mesh

enum class DirectPeerMessageKind {
    CHECK_IN,
    STATUS,
    ASSIGNMENT,
    ALERT,
    SHORT_TEXT,
}
