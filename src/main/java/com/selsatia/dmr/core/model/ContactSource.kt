/*
 * Where a contact can come from; Contact defaults to LOCAL.
 */
package com.selsatia.dmr.core.model

enum class ContactSource {
    LOCAL,
    PROVISIONED,
    ORGANIZATION,
}
