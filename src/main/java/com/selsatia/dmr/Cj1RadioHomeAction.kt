/*
 * Lists home-screen destinations, each carrying a fixed route string identifier.
 */
package com.selsatia.dmr

enum class Cj1RadioHomeAction(val route: String) {
    CHANNELS("channels"),
    CONTACTS("contacts"),
    LAST_HEARD("last-heard"),
    SCAN("scan"),
    SETTINGS("settings"),
    CELLULAR("cellular")
}
