/*
 * Device kinds a talker record can carry as its badge.
 */
package com.selsatia.dmr.core.model

enum class LinkdDeviceBadge { CJ1, ANDROID, WEB, UNKNOWN }
