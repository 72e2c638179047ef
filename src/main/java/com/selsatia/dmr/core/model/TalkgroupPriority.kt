/*
 * Three talkgroup priority levels, whose declaration order sets ordinal and compareTo.
 */
package com.selsatia.dmr.core.model

enum class TalkgroupPriority { ROUTINE, ELEVATED, CRITICAL }
