/*
 * Room row for an rx group list, keyed by id, holding its contact ids.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rx_group_lists")
data class RxGroupListEntity(
    @PrimaryKey val id: String,
    val name: String,
    val contactIds: List<String>,
)
