/*
 * Offers two display modes as fixed choices: night and outdoor.
 */
package com.selsatia.dmr.core.model

enum class Cj1DisplayMode { NIGHT, OUTDOOR }
