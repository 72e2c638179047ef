/*
 * Immutable receive group list record: an id, a name, and contact ids kept as strings.
 */
package com.selsatia.dmr.core.model

data class RxGroupList(
    val id: String,
    val name: String,
    val contactIds: List<String>
)
