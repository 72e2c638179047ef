package com.selsatia.dmr.core.database

data class LocalDatabaseAtRestState(
    val secureDelete: Long,
    val tempStore: Long,
    val journalSizeLimit: Long,
)
