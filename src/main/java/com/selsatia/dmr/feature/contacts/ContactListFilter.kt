/*
 * Four contact-list filter choices, exactly one of which applies at a time.
 */
package com.selsatia.dmr.feature.contacts

enum class ContactListFilter {
    ALL,
    PEOPLE,
    GROUPS,
    FAVORITES,
}
