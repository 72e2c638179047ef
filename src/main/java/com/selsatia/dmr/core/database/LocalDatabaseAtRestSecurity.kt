package com.selsatia.dmr.core.database

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase

private const val NO_RETAINED_JOURNAL_BYTES = 0L
private const val SQLITE_ENABLED = 1L
private const val SQLITE_TEMP_STORE_MEMORY = 2L

/**
 * A journal size limit of 0 means no journal bytes are kept after a transaction.
 */
internal val REQUIRED_OPEN_PRAGMAS: List<String> = listOf(
    "PRAGMA secure_delete = ON",
    "PRAGMA temp_store = MEMORY",
    "PRAGMA journal_size_limit = $NO_RETAINED_JOURNAL_BYTES",
)

/**
 * Expects SQLite's read-back forms: secure_delete reports 1 when ON, and temp_store reports 2 for
 * MEMORY.
 */
fun requireLocalDatabaseAtRestState(state: LocalDatabaseAtRestState) {
    require(
        state.secureDelete == SQLITE_ENABLED &&
            state.tempStore == SQLITE_TEMP_STORE_MEMORY &&
            state.journalSizeLimit == NO_RETAINED_JOURNAL_BYTES,
    ) { "LOCAL_DATABASE_AT_REST_POLICY_UNAVAILABLE" }
}

internal fun SupportSQLiteDatabase.applyPragma(sql: String) {
    query(sql).use(Cursor::moveToFirst)
}

/**
 * Requires exactly one column and a non-null first row, otherwise it throws.
 */
internal fun SupportSQLiteDatabase.scalarPragma(sql: String): Long = query(sql).use { cursor ->
    require(cursor.columnCount == 1 && cursor.moveToFirst() && !cursor.isNull(0)) {
        "LOCAL_DATABASE_AT_REST_POLICY_UNAVAILABLE"
    }
    cursor.getLong(0)
}
