/*
 * Distinguishes the three call types: group, private and all-call.
 */
package com.selsatia.dmr.core.model

enum class CallType { GROUP, PRIVATE, ALL_CALL }
