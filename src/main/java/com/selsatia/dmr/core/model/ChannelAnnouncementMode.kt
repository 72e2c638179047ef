/*
 * Selects whether a channel announcement gives nothing, the number, the name, or both.
 */
package com.selsatia.dmr.core.model

enum class ChannelAnnouncementMode { OFF, NUMBER, NAME, NUMBER_AND_NAME }
