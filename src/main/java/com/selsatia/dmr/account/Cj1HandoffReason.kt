/*
 * Enumerates the handoff reasons a feature-state report carries; keyed reports reject the
 * automatic ones.
 */
package com.selsatia.dmr.account

enum class Cj1HandoffReason { NONE, MANUAL, SIGNAL_LOSS, RECOVERY, POLICY }
