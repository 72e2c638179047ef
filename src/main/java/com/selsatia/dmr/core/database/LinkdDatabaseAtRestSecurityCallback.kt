package com.selsatia.dmr.core.database

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room callback that applies the required open pragmas every time the database
 * is opened and then verifies the resulting at-rest settings.
 */
internal class LinkdDatabaseAtRestSecurityCallback : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        // These settings apply per connection and are not persisted, so they must be reapplied on
        // every open.
        REQUIRED_OPEN_PRAGMAS.forEach { pragma -> db.applyPragma(pragma) }
        requireLocalDatabaseAtRestState(
            LocalDatabaseAtRestState(
                secureDelete = db.scalarPragma("PRAGMA secure_delete"),
                tempStore = db.scalarPragma("PRAGMA temp_store"),
                journalSizeLimit = db.scalarPragma("PRAGMA journal_size_limit"),
            ),
        )
    }
}
