/*
 * Converts Room column values to and from text: instants as ISO-8601 strings, string and integer
 * lists as JSON arrays, single enums by constant name, and two enum sets as comma-joined names.
 * Each write converter has a read partner that must accept its output, so stored rows depend on
 * enum constant names staying the same.
 */
package com.selsatia.dmr.core.database

import androidx.room.TypeConverter
import com.selsatia.dmr.core.model.AdmitCriteria
import com.selsatia.dmr.core.model.Bandwidth
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.ContactSource
import com.selsatia.dmr.core.model.InteropStatus
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.ResumeMode
import com.selsatia.dmr.core.model.TalkgroupAuthorization
import com.selsatia.dmr.core.model.TalkgroupMemberPolicy
import com.selsatia.dmr.core.model.TalkgroupPriority
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport
import java.time.Instant
import org.json.JSONArray

class LinkdTypeConverters {
    /**
     * Null passes through as null both ways. Instant.toString writes the ISO-8601 UTC form ending
     * in Z, which Instant.parse reads back and the mesh neighbor queries compare through
     * julianday.
     */
    @TypeConverter fun instantToString(value: Instant?): String? = value?.toString()
    @TypeConverter fun stringToInstant(value: String?): Instant? = value?.let(Instant::parse)
    @TypeConverter fun stringListToJson(value: List<String>): String = JSONArray(value).toString()
    /**
     * Rebuilds the list by index with getString, so the stored text must be a JSON array. An empty
     * list round-trips as [], and text that is not an array makes the JSONArray constructor throw.
     */
    @TypeConverter fun jsonToStringList(value: String): List<String> = JSONArray(value).let { array ->
        List(array.length(), array::getString)
    }
    @TypeConverter fun intListToJson(value: List<Int>): String = JSONArray(value).toString()
    /**
     * getInt reads each element as an int, so [3,7] gives listOf(3, 7). An element that cannot be
     * read as an int makes getInt throw.
     */
    @TypeConverter fun jsonToIntList(value: String): List<Int> = JSONArray(value).let { array ->
        List(array.length(), array::getInt)
    }
    /**
     * Enums are stored by name rather than by ordinal. Reordering constants keeps old rows
     * readable, but renaming or removing a constant makes enumValueOf throw
     * IllegalArgumentException when such a row is read.
     */
    @TypeConverter fun radioModeToString(value: RadioMode): String = value.name
    @TypeConverter fun stringToRadioMode(value: String): RadioMode = enumValueOf(value)
    @TypeConverter fun bandwidthToString(value: Bandwidth): String = value.name
    @TypeConverter fun stringToBandwidth(value: String): Bandwidth = enumValueOf(value)
    @TypeConverter fun powerToString(value: PowerLevel): String = value.name
    @TypeConverter fun stringToPower(value: String): PowerLevel = enumValueOf(value)
    @TypeConverter fun callTypeToString(value: CallType?): String? = value?.name
    /**
     * This is the only single-enum pair here that allows a null column. A non-null unknown name
     * still throws from valueOf.
     */
    @TypeConverter fun stringToCallType(value: String?): CallType? = value?.let(CallType::valueOf)
    /**
     * Walking CallType.entries in declaration order makes the output independent of the set's
     * iteration order, so equal sets always give the same text. An empty set gives the empty
     * string.
     */
    @TypeConverter fun callTypeSetToString(value: Set<CallType>): String = CallType.entries
        .filter(value::contains)
        .joinToString(",") { it.name }
    /**
     * Splitting the empty string yields one empty piece, which the filter drops, so "" reads back
     * as an empty set. Trimming also accepts spaces around commas.
     */
    @TypeConverter fun stringToCallTypeSet(value: String): Set<CallType> = value.split(',')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map(CallType::valueOf)
        .toSet()
    @TypeConverter fun contactSourceToString(value: ContactSource): String = value.name
    @TypeConverter fun stringToContactSource(value: String): ContactSource = enumValueOf(value)
    @TypeConverter fun talkgroupPriorityToString(value: TalkgroupPriority): String = value.name
    @TypeConverter fun stringToTalkgroupPriority(value: String): TalkgroupPriority = enumValueOf(value)
    @TypeConverter fun talkgroupPrivacyPolicyToString(value: TalkgroupPrivacyPolicy): String = value.name
    @TypeConverter fun stringToTalkgroupPrivacyPolicy(value: String): TalkgroupPrivacyPolicy = enumValueOf(value)
    @TypeConverter fun talkgroupAuthorizationToString(value: TalkgroupAuthorization): String = value.name
    @TypeConverter fun stringToTalkgroupAuthorization(value: String): TalkgroupAuthorization = enumValueOf(value)
    @TypeConverter fun talkgroupMemberPolicyToString(value: TalkgroupMemberPolicy): String = value.name
    @TypeConverter fun stringToTalkgroupMemberPolicy(value: String): TalkgroupMemberPolicy = enumValueOf(value)
    /**
     * Uses the same ordered, comma-joined scheme as the call type set, following
     * TalkgroupTransport declaration order.
     */
    @TypeConverter fun talkgroupTransportSetToString(value: Set<TalkgroupTransport>): String = TalkgroupTransport.entries
        .filter(value::contains)
        .joinToString(",") { it.name }
    /**
     * Mirrors the call type set reader: blank pieces are dropped, and any unknown name makes
     * valueOf throw.
     */
    @TypeConverter fun stringToTalkgroupTransportSet(value: String): Set<TalkgroupTransport> = value.split(',')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map(TalkgroupTransport::valueOf)
        .toSet()
    @TypeConverter fun admitToString(value: AdmitCriteria): String = value.name
    @TypeConverter fun stringToAdmit(value: String): AdmitCriteria = enumValueOf(value)
    @TypeConverter fun channelModeToString(value: ChannelMode): String = value.name
    @TypeConverter fun stringToChannelMode(value: String): ChannelMode = enumValueOf(value)
    @TypeConverter fun resumeModeToString(value: ResumeMode): String = value.name
    @TypeConverter fun stringToResumeMode(value: String): ResumeMode = enumValueOf(value)
    @TypeConverter fun algorithmToString(value: PrivacyAlgorithm): String = value.name
    @TypeConverter fun stringToAlgorithm(value: String): PrivacyAlgorithm = enumValueOf(value)
    @TypeConverter fun interopToString(value: InteropStatus): String = value.name
    @TypeConverter fun stringToInterop(value: String): InteropStatus = enumValueOf(value)
}
