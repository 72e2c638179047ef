/*
 * Turns a byte stream from the radio into 160-byte voice frames, using one of two framing modes
 * chosen at construction. accept appends the new bytes to a bounded buffer and passes them to the
 * mode's framer. The framer takes whole frames off the front and leaves any partial remainder for
 * the next call. STOCK_CONTINUOUS syncs once on the first header and then slices fixed frames.
 * RECORD_PAYLOAD_167 checks every record by finding the next header exactly one record later.
 * Counters keep accumulating across clear and endBurst until drainCounters reads and zeroes them.
 */
package com.selsatia.dmr.radio.cj1

internal class Cj1VoiceFrameParser(
    private val framingMode: Cj1ReceiveFramingMode = Cj1ReceiveFramingMode.STOCK_CONTINUOUS,
    private val maxBufferedBytes: Int = MAX_BUFFERED_BYTES,
) {
    /**
     * The buffer is replaced rather than grown on each change, and every replaced array is
     * zero-filled before it is dropped.
     */
    private var buffered = ByteArray(0)
    /**
     * This flag is used only in STOCK_CONTINUOUS. Once it is set, later input is sliced without
     * looking for headers, until clear is called.
     */
    private var initialSyncComplete = false
    private var validatedRecords = 0L
    private var rejectedBoundaries = 0L
    private var resynchronizations = 0L
    private var resyncDiscardedBytes = 0L
    private var tailWithheldRecords = 0L
    private var tailDroppedBytes = 0L

    init {
        // RECORD mode needs room for a full record plus the next record's header (171 bytes)
        // before it can validate anything. The require throws IllegalArgumentException when the
        // limit is below the mode's minimum.
        val minimumCapacity = when (framingMode) {
            Cj1ReceiveFramingMode.STOCK_CONTINUOUS -> INITIAL_SYNC_BYTES
            Cj1ReceiveFramingMode.RECORD_PAYLOAD_167 -> RECORD_BYTES * 2
        }
        require(maxBufferedBytes >= minimumCapacity)
    }

    fun accept(source: ByteArray, length: Int = source.size): List<ByteArray> {
        require(length in 0..source.size)
        if (length == 0) return emptyList()
        appendBounded(source, length)
        return when (framingMode) {
            Cj1ReceiveFramingMode.STOCK_CONTINUOUS -> acceptStockContinuous()
            Cj1ReceiveFramingMode.RECORD_PAYLOAD_167 -> acceptRecordPayload167()
        }
    }

    /**
     * Resets framing state so the next accept searches for a header again. Counters are left
     * untouched.
     */
    fun clear() {
        buffered.fill(0)
        buffered = ByteArray(0)
        initialSyncComplete = false
    }

    /**
     * In RECORD mode, the last record of a burst never sees a following header. Whatever is still
     * buffered is therefore counted as withheld or dropped before the buffer is cleared.
     */
    fun endBurst() {
        if (framingMode == Cj1ReceiveFramingMode.RECORD_PAYLOAD_167) {
            observeWithheldTail()
        }
        clear()
    }

    fun drainCounters(): Cj1VoiceFrameParserCounters {
        val snapshot = Cj1VoiceFrameParserCounters(
            validatedRecords = validatedRecords,
            rejectedBoundaries = rejectedBoundaries,
            resynchronizations = resynchronizations,
            resyncDiscardedBytes = resyncDiscardedBytes,
            tailWithheldRecords = tailWithheldRecords,
            tailDroppedBytes = tailDroppedBytes,
        )
        validatedRecords = 0L
        rejectedBoundaries = 0L
        resynchronizations = 0L
        resyncDiscardedBytes = 0L
        tailWithheldRecords = 0L
        tailDroppedBytes = 0L
        return snapshot
    }

    private fun acceptStockContinuous(): List<ByteArray> {
        if (!initialSyncComplete) {
            val headerIndex = findHeader(buffered)
            if (headerIndex < 0) {
                retainPossibleHeaderPrefix()
                return emptyList()
            }
            if (headerIndex > 0) discardPrefix(headerIndex)
            // Frames are cut from the header position onward, so the first frame begins with the
            // header bytes. Slicing starts only once 167 bytes are buffered.
            if (buffered.size < INITIAL_SYNC_BYTES) return emptyList()
            initialSyncComplete = true
        }

        return buildList {
            while (buffered.size >= PCM_FRAME_BYTES) {
                add(buffered.copyOfRange(0, PCM_FRAME_BYTES))
                discardPrefix(PCM_FRAME_BYTES)
            }
        }
    }

    private fun acceptRecordPayload167(): List<ByteArray> {
        return buildList {
            while (true) {
                val headerIndex = findHeader(buffered)
                if (headerIndex < 0) {
                    observeResynchronization(retainPossibleHeaderPrefix())
                    return@buildList
                }
                if (headerIndex > 0) {
                    discardPrefix(headerIndex)
                    observeResynchronization(headerIndex)
                }
                // A record is confirmed only when another header sits exactly RECORD_BYTES later,
                // so 171 bytes are needed. For example, headers at 0 and 167 yield bytes 6..165 as
                // one 160-byte payload and leave the second header's 4 bytes at the front.
                if (buffered.size < RECORD_VALIDATION_BYTES) return@buildList

                if (headerMatchesAt(buffered, RECORD_BYTES)) {
                    add(buffered.copyOfRange(RECORD_PAYLOAD_START, RECORD_PAYLOAD_END_EXCLUSIVE))
                    discardPrefix(RECORD_BYTES)
                    validatedRecords += 1
                } else {
                    // Stepping forward one byte lets findHeader locate the next candidate header
                    // inside the rejected record.
                    discardPrefix(1)
                    rejectedBoundaries += 1
                    observeResynchronization(1)
                }
            }
        }
    }

    private fun findHeader(source: ByteArray): Int {
        if (source.size < HEADER.size) return -1
        for (start in 0..(source.size - HEADER.size)) {
            if (headerMatchesAt(source, start)) return start
        }
        return -1
    }

    private fun headerMatchesAt(source: ByteArray, index: Int): Boolean {
        if (index < 0 || index + HEADER.size > source.size) return false
        return HEADER.indices.all { offset -> source[index + offset] == HEADER[offset] }
    }

    private fun retainPossibleHeaderPrefix(): Int {
        // Keeps the longest tail of the buffer, up to three bytes, that matches the start of
        // HEADER, so a header split across reads is found on the next call. For example, a buffer
        // ending in BB 00 keeps those two bytes. Returns the number of bytes dropped.
        val prefixLength = (HEADER.size - 1 downTo 1).firstOrNull { length ->
            buffered.size >= length &&
                (0 until length).all { offset ->
                    buffered[buffered.size - length + offset] == HEADER[offset]
                }
        } ?: 0
        return if (prefixLength == 0) {
            val discarded = buffered.size
            buffered.fill(0)
            buffered = ByteArray(0)
            discarded
        } else {
            val discarded = buffered.size - prefixLength
            discardPrefix(discarded)
            discarded
        }
    }

    private fun observeResynchronization(discardedBytes: Int) {
        if (discardedBytes <= 0) return
        resynchronizations += 1
        resyncDiscardedBytes += discardedBytes.toLong()
    }

    private fun observeWithheldTail() {
        if (buffered.isEmpty()) return
        if (headerMatchesAt(buffered, 0)) tailWithheldRecords += 1
        tailDroppedBytes += buffered.size.toLong()
    }

    private fun appendBounded(source: ByteArray, length: Int) {
        // The newest bytes are kept first. With the 4,096 default, 4,000 buffered bytes plus 200
        // incoming keep the last 3,896 old bytes. 5,000 incoming bytes keep only their last 4,096
        // and none of the old ones. Only RECORD mode counts the loss as a resynchronization.
        val incomingToKeep = minOf(length, maxBufferedBytes)
        val retainedExisting = minOf(buffered.size, maxBufferedBytes - incomingToKeep)
        val existingDropped = buffered.size - retainedExisting
        val incomingDropped = length - incomingToKeep
        if (framingMode == Cj1ReceiveFramingMode.RECORD_PAYLOAD_167) {
            observeResynchronization(existingDropped + incomingDropped)
        }
        val next = ByteArray(retainedExisting + incomingToKeep)
        if (retainedExisting > 0) {
            buffered.copyInto(
                destination = next,
                destinationOffset = 0,
                startIndex = buffered.size - retainedExisting,
                endIndex = buffered.size,
            )
        }
        source.copyInto(
            destination = next,
            destinationOffset = retainedExisting,
            startIndex = incomingDropped,
            endIndex = length,
        )
        buffered.fill(0)
        buffered = next
    }

    private fun discardPrefix(count: Int) {
        if (count <= 0) return
        val next = buffered.copyOfRange(count.coerceAtMost(buffered.size), buffered.size)
        buffered.fill(0)
        buffered = next
    }

    private companion object {
        val HEADER = byteArrayOf(0xbb.toByte(), 0, 0, 0xa0.toByte())
        const val PCM_FRAME_BYTES = 160
        const val HEADER_BYTES = 4
        const val INITIAL_SYNC_BYTES = 167
        const val RECORD_PAYLOAD_START = 6
        const val RECORD_PAYLOAD_END_EXCLUSIVE = 166
        const val RECORD_BYTES = 167
        const val RECORD_VALIDATION_BYTES = RECORD_BYTES + HEADER_BYTES
        const val MAX_BUFFERED_BYTES = 4_096
    }
}
