/*
 * Transport values a feature-state report records as observed, kept separate from the requested
 * transport.
 */
package com.selsatia.dmr.account

enum class Cj1ObservedTransport { RF, CELLULAR, UNAVAILABLE }
