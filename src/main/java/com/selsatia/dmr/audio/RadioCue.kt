/*
 * Set of radio feedback cues that event mappings produce and settings gate.
 */
package com.selsatia.dmr.audio

enum class RadioCue { PTT_DENIED, PTT_ENDED, CALL_ALERT, SCAN_STARTED, SCAN_STOPPED }
