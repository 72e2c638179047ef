/*
 * Converts contact lists to and from CSV text. encode writes an eight-column header and one row
 * per contact, quoting fields where needed and marking formula-like text with a leading
 * apostrophe. decode does the reverse: it splits the text with parseRows, accepts either the
 * four-column legacy header or the eight-column current header, and checks each row with
 * RadioValidation. It then rejects any two rows that share a call type and DMR ID. Every imported
 * contact gets a new UUID, a single shared timestamp and LOCAL as its source.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.ContactSource
import com.selsatia.dmr.core.model.RadioValidation
import java.time.Instant
import java.util.Locale
import java.util.UUID

object ContactCsvCodec {
    const val MIME_TYPE = "text/csv"
    const val FILE_EXTENSION = ".csv"

    fun encode(contacts: List<Contact>): String {
        val output = StringBuilder()
        output.append("name,dmrId,callType,favorite,alias,notes,source,allowedCallTypes\n")
        contacts.forEach { contact ->
            val allowed = contact.allowedCallTypes + contact.callType
            output.append(csvField(contact.name.escapeSpreadsheetFormula())).append(',')
            output.append(contact.dmrId).append(',')
            output.append(contact.callType.name).append(',')
            output.append(contact.favorite.toString()).append(',')
            output.append(csvField(contact.alias.escapeSpreadsheetFormula())).append(',')
            output.append(csvField(contact.notes.escapeSpreadsheetFormula())).append(',')
            output.append(contact.source.name).append(',')
            // Filtering CallType.entries writes the types in enum declaration order, once each,
            // separated by '|'.
            output.append(CallType.entries.filter(allowed::contains).joinToString("|") { it.name })
            output.append('\n')
        }
        return output.toString()
    }

    fun decode(text: String): List<Contact> {
        // The size check counts characters, not bytes, and runs before any parsing.
        require(text.length <= MAX_FILE_CHARS) { "Contact CSV is larger than 2 MB." }
        // Rows whose fields are all blank are skipped. A blank line parses as a single empty
        // field, so it is skipped here.
        val rows = parseRows(text).filter { row -> row.any { it.isNotBlank() } }
        require(rows.isNotEmpty()) { "Contact CSV is empty." }
        // Header names are trimmed and lowercased, and a byte-order mark is stripped from the
        // first one. This lets "dmrId" match "dmrid".
        val header = rows.first().mapIndexed { index, value ->
            value.trim().let { if (index == 0) it.removePrefix("\uFEFF") else it }.lowercase(Locale.ROOT)
        }
        val isLegacyHeader = header == legacyHeader
        val isCurrentHeader = header == currentHeader
        require(isLegacyHeader || isCurrentHeader) {
            "Contact CSV header must be name,dmrId,callType,favorite or " +
                "name,dmrId,callType,favorite,alias,notes,source,allowedCallTypes."
        }
        // The limit applies to data rows only; the header row is not counted.
        require(rows.drop(1).size <= MAX_CONTACTS) { "Contact CSV contains more than $MAX_CONTACTS contacts." }

        val now = Instant.now()
        val contacts = rows.drop(1).mapIndexed { index, row ->
            val rowNumber = index + 2
            val expectedColumns = if (isLegacyHeader) legacyHeader.size else currentHeader.size
            require(row.size == expectedColumns) {
                "CSV row $rowNumber must contain exactly $expectedColumns fields."
            }
            val callType = parseCallType(row[2], rowNumber)
            // An empty favorite field means false.
            val favorite = when (row[3].trim().lowercase(Locale.ROOT)) {
                "", "0", "false", "no" -> false
                "1", "true", "yes" -> true
                else -> throw IllegalArgumentException("CSV row $rowNumber has an invalid favorite value.")
            }
            if (!isLegacyHeader) {
                // The source column is only checked against the ContactSource names, with spaces
                // turned into underscores and case ignored. Its value is not stored, because
                // source is always set to LOCAL below.
                row[6].takeIf(String::isNotBlank)?.trim()?.replace(' ', '_')?.let { source ->
                    require(ContactSource.entries.any { it.name.equals(source, ignoreCase = true) }) {
                        "CSV row $rowNumber has an unknown contact source."
                    }
                }
            }
            // A '|' list such as "A|B" is parsed item by item with parseCallType. An empty item,
            // as in "A||B", fails. Unlike encode, decode does not add the primary type to this
            // set.
            val allowedCallTypes = if (!isLegacyHeader && row[7].isNotBlank()) {
                row[7].split('|')
                    .map { it.trim() }
                    .also { parts -> require(parts.none(String::isBlank)) { "CSV row $rowNumber has an empty allowed call type." } }
                    .mapTo(linkedSetOf()) { parseCallType(it, rowNumber) }
            } else {
                // Legacy rows, and rows with a blank column, allow only the primary call type.
                setOf(callType)
            }
            // The contact is built first, then validated. Only the first validation issue is
            // reported.
            Contact(
                id = UUID.randomUUID().toString(),
                name = row[0].trim().unescapeSpreadsheetFormula(),
                dmrId = row[1].trim().toIntOrNull()
                    ?: throw IllegalArgumentException("CSV row $rowNumber has an invalid DMR ID."),
                callType = callType,
                favorite = favorite,
                createdAt = now,
                updatedAt = now,
                alias = if (isLegacyHeader) "" else row[4].trim().unescapeSpreadsheetFormula(),
                notes = if (isLegacyHeader) "" else row[5].trim().unescapeSpreadsheetFormula(),
                source = ContactSource.LOCAL,
                allowedCallTypes = allowedCallTypes,
            ).also { candidate ->
                RadioValidation.contact(candidate).let { validation ->
                    require(validation.isValid) { "CSV row $rowNumber: ${validation.issues.first().message}" }
                }
            }
        }
        // The same DMR ID under two different call types is allowed. The same pair on two rows
        // fails the whole import.
        require(contacts.groupBy { it.callType to it.dmrId }.none { it.value.size > 1 }) {
            "Contact CSV contains duplicate DMR ID and call-type pairs."
        }
        return contacts
    }

    /**
     * Spaces become underscores and case is ignored, so "group call" would match an entry named
     * GROUP_CALL.
     */
    private fun parseCallType(value: String, row: Int): CallType =
        value.trim().replace(' ', '_').let { normalized ->
            CallType.entries.firstOrNull { it.name.equals(normalized, ignoreCase = true) }
                ?: throw IllegalArgumentException("CSV row $row has an unknown call type.")
        }

    /**
     * A field is quoted only if it contains a comma, a quote or a line break. Inner quotes are
     * doubled, so a"b is written as "a""b".
     */
    private fun csvField(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"${value.replace("\"", "\"\"")}\""
        } else {
            value
        }

    /**
     * Text starting with '=', '+', '-' or '@' gets an apostrophe, so "=1" becomes "'=1". Text that
     * already starts with an apostrophe gets another one, so "'x" becomes "''x". decode can then
     * restore both.
     */
    private fun String.escapeSpreadsheetFormula(): String =
        when {
            startsWith("'") -> "'$this"
            firstOrNull() in FORMULA_PREFIXES -> "'$this"
            else -> this
        }

    private fun String.unescapeSpreadsheetFormula(): String =
        when {
            // "''x" becomes "'x".
            startsWith("''") -> drop(1)
            // "'=1" becomes "=1". A single apostrophe before ordinary text, as in "'x", is kept.
            length >= 2 && this[0] == '\'' && this[1] in FORMULA_PREFIXES -> drop(1)
            else -> this
        }

    /**
     * A character-by-character state machine. quoted means the parser is inside a quoted field.
     * afterQuote means a closing quote was just read, so only a comma or a line break may follow.
     */
    private fun parseRows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var index = 0
        var quoted = false
        var afterQuote = false
        while (index < text.length) {
            val character = text[index++]
            when {
                // Inside quotes, a doubled quote stands for one literal quote character.
                quoted && character == '"' && index < text.length && text[index] == '"' -> {
                    current.append('"')
                    index += 1
                }
                quoted && character == '"' -> {
                    quoted = false
                    afterQuote = true
                }
                quoted -> current.append(character)
                afterQuote && character == ',' -> {
                    fields.add(current.toString())
                    current.clear()
                    afterQuote = false
                }
                afterQuote && (character == '\n' || character == '\r') -> {
                    fields.add(current.toString())
                    current.clear()
                    rows.add(fields.toList())
                    fields.clear()
                    afterQuote = false
                    // A CRLF pair counts as one line break. A lone CR also ends the row.
                    if (character == '\r' && index < text.length && text[index] == '\n') index += 1
                }
                afterQuote -> throw IllegalArgumentException("Unexpected text after a closing quote in contact CSV.")
                character == '"' -> {
                    // A quote may only open a field. Unquoted text such as a"b is rejected.
                    require(current.isEmpty()) { "Malformed quote in contact CSV." }
                    quoted = true
                }
                character == ',' -> {
                    fields.add(current.toString())
                    current.clear()
                }
                character == '\n' || character == '\r' -> {
                    fields.add(current.toString())
                    current.clear()
                    rows.add(fields.toList())
                    fields.clear()
                    if (character == '\r' && index < text.length && text[index] == '\n') index += 1
                }
                else -> current.append(character)
            }
        }
        require(!quoted) { "Contact CSV contains an unterminated quoted field." }
        // This saves a last row that has no trailing line break. afterQuote also keeps a final
        // empty quoted field such as "".
        if (current.isNotEmpty() || fields.isNotEmpty() || afterQuote) {
            fields.add(current.toString())
            rows.add(fields.toList())
        }
        return rows
    }

    /**
     * Both headers are compared after lowercasing, so these entries are all lowercase.
     */
    private val legacyHeader = listOf("name", "dmrid", "calltype", "favorite")
    private val currentHeader = legacyHeader + listOf("alias", "notes", "source", "allowedcalltypes")
    private val FORMULA_PREFIXES = setOf('=', '+', '-', '@')
    private const val MAX_CONTACTS = 10_000
    private const val MAX_FILE_CHARS = 2_000_000
}
