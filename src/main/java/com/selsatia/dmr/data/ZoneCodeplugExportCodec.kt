/*
 * Turns one zone of a codeplug into a standalone JSON export document. The zone is first cut down
 * by ZoneCodeplugProjection, then encoded with CodeplugJsonCodec. The encoded JSON is parsed again
 * so privacy profile keys can be removed and only the needed sections copied into a versioned
 * outer container. The result is pretty-printed text, and any error from the projection reaches
 * the caller unchanged.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug
import org.json.JSONObject

/**
 * Serializes a zone projection as a Linkd codeplug payload inside a distinct zone
 * container. Privacy profile references are stripped from the payload.
 */
object ZoneCodeplugExportCodec {
    const val FORMAT = "linkd-dmr-zone-export"
    const val MIME_TYPE = "application/vnd.linkd.zone-export+json"
    const val FILE_EXTENSION = ".linkd-zone.json"
    const val CURRENT_SCHEMA_VERSION = 1

    fun encode(source: Codeplug, zoneId: String): String {
        val projection = ZoneCodeplugProjection.project(source, zoneId)
        // Re-parsing the codec's string output lets single keys be removed and sections regrouped
        // without changing the codec.
        val payload = JSONObject(CodeplugJsonCodec.encode(projection))
        val zone = payload.getJSONArray("zones")
        // The projection always returns exactly one zone, so this only fails if the codec changes
        // the zone list.
        check(zone.length() == 1) { "A zone export must contain exactly one zone." }
        // The projection already set this field to null; removing the key drops it entirely,
        // whatever the codec wrote for it.
        payload.getJSONObject("profile").remove("privacyProfileId")
        val channels = payload.getJSONArray("channels")
        for (index in 0 until channels.length()) {
            channels.getJSONObject(index).remove("privacyProfileId")
        }

        // Only the profile, the single zone (as an object, not an array) and four lists are
        // copied, so any other codec fields are left out; toString(2) indents by two spaces.
        return JSONObject()
            .put("format", FORMAT)
            .put("schemaVersion", CURRENT_SCHEMA_VERSION)
            .put("payloadSchemaVersion", 4)
            .put("scope", "single-zone-reference-closure")
            .put("intendedImportMode", "merge-only")
            .put("destructiveWholeCodeplugImportCompatible", false)
            .put("exportedAt", projection.exportedAt.toString())
            .put("containsPrivacyKeys", false)
            .put(
                "payload",
                JSONObject()
                    .put("profile", payload.getJSONObject("profile"))
                    .put("zone", zone.getJSONObject(0))
                    .put("channels", payload.getJSONArray("channels"))
                    .put("contacts", payload.getJSONArray("contacts"))
                    .put("rxGroupLists", payload.getJSONArray("rxGroupLists"))
                    .put("scanLists", payload.getJSONArray("scanLists")),
            )
            .toString(2)
    }
}
