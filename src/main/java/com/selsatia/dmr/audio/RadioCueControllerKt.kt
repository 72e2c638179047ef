/*
 * Two parallel mappings turn CommunicationEventType and RadioEventType values into cues, and
 * allows filters a cue against RadioCueSettings.
 */
@file:JvmName("RadioCueControllerKt")

package com.selsatia.dmr.audio

import com.selsatia.dmr.core.model.RadioCueSettings
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.engine.api.CommunicationEventType

/**
 * Only transmit end and scan start and stop have cues, and every other event yields null. Neither
 * mapping ever yields PTT_DENIED or CALL_ALERT.
 */
fun radioCueFor(eventType: CommunicationEventType): RadioCue? = when (eventType) {
    CommunicationEventType.TRANSMIT_ENDED -> RadioCue.PTT_ENDED
    CommunicationEventType.SCAN_STARTED -> RadioCue.SCAN_STARTED
    CommunicationEventType.SCAN_STOPPED -> RadioCue.SCAN_STOPPED
    else -> null
}

fun radioCueFor(eventType: RadioEventType): RadioCue? = when (eventType) {
    RadioEventType.TX_ENDED -> RadioCue.PTT_ENDED
    RadioEventType.SCAN_STARTED -> RadioCue.SCAN_STARTED
    RadioEventType.SCAN_STOPPED -> RadioCue.SCAN_STOPPED
    else -> null
}

/**
 * The master enabled flag overrides the per-cue flags. Both PTT cues share one flag, and both scan
 * cues share another.
 */
fun RadioCueSettings.allows(cue: RadioCue): Boolean {
    if (!enabled) return false
    return when (cue) {
        RadioCue.PTT_DENIED -> pttFeedbackEnabled
        RadioCue.PTT_ENDED -> pttFeedbackEnabled
        RadioCue.CALL_ALERT -> callAlertEnabled
        RadioCue.SCAN_STARTED -> scanEnabled
        RadioCue.SCAN_STOPPED -> scanEnabled
    }
}
