/*
 * Serializes a non-empty list of analyzer samples into one pretty-printed JSON document made of
 * fixed header fields plus one object per sample. Nullable sample fields are written as JSON null
 * rather than left out, so every sample object carries the same keys. The signalDbmVerified flag
 * sets both the per-sample key that holds the signal value and the root signalUnits label, so the
 * two always agree.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.AnalyzerSample
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes a snapshot of passive-analyzer samples. It deliberately includes only
 * fields that were actually recorded; absent decoded values remain null and are not filled from
 * channel configuration.
 */
internal object AnalyzerSessionJsonCodec {
    /**
     * Extension and MIME type that callers can pair with the string returned by encode.
     */
    const val FILE_EXTENSION = ".json"
    const val MIME_TYPE = "application/json"

    fun encode(
        samples: List<AnalyzerSample>,
        signalDbmVerified: Boolean,
        exportedAt: Instant = Instant.now(),
    ): String {
        // An empty list throws IllegalArgumentException, so callers never get a document with an
        // empty samples array.
        require(samples.isNotEmpty()) { "No passive analyzer samples are available." }
        val encodedSamples = JSONArray()
        // Nulls are mapped to JSONObject.NULL because org.json's put with a null value removes the
        // key instead of storing null. The same rssiDbm value goes under "rssiDbm" when verified
        // and under "signalRaw" otherwise.
        samples.forEach { sample ->
            encodedSamples.put(
                JSONObject()
                    .put("timestamp", sample.timestamp.toString())
                    .put("frequencyHz", sample.frequencyHz)
                    .put("mode", sample.mode.name)
                    .put("configuredChannelMode", sample.configuredChannelMode?.name ?: JSONObject.NULL)
                    .put(if (signalDbmVerified) "rssiDbm" else "signalRaw", sample.rssiDbm ?: JSONObject.NULL)
                    .put("berPercent", sample.berPercent ?: JSONObject.NULL)
                    .put("colorCode", sample.colorCode ?: JSONObject.NULL)
                    .put("activeSlot", sample.activeSlot ?: JSONObject.NULL)
                    .put("talkgroup", sample.talkgroup ?: JSONObject.NULL)
                    .put("sourceId", sample.sourceId ?: JSONObject.NULL)
                    .put("callType", sample.callType?.name ?: JSONObject.NULL)
                    .put("privacyDetected", sample.privacyDetected)
                    .put("talkerAlias", sample.talkerAlias ?: JSONObject.NULL)
                    .put("audioQualityPercent", sample.audioQualityPercent ?: JSONObject.NULL)
            )
        }

        // The header flags are constant, so they describe every export; only exportedAt and
        // signalUnits vary between calls.
        val root = JSONObject()
            .put("schemaVersion", 2)
            .put("project", "Project CJ-1 Link'd DMR")
            .put("exportedAt", exportedAt.toString())
            .put("captureMode", "PASSIVE")
            .put("configuredValuesUsedAsDetections", false)
            .put("signalUnits", if (signalDbmVerified) "dBm" else "CJ1_UNVERIFIED_RAW")
            .put("privacyKeysIncluded", false)
            .put(
                "evidenceNotice",
                "This local software export does not prove CJ-1 RF or metadata accuracy. Missing decoded fields remain null; configured channel values are not substituted as detected evidence.",
            )
            .put("samples", encodedSamples)
        // An indent of two spaces makes the output multi-line; the content is the same as compact
        // output.
        return root.toString(2)
    }
}
