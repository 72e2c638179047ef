/*
 * Hardware controls: push-to-talk, two side buttons and a top one.
 */
package com.selsatia.dmr.radio.api

enum class PhysicalControl { PTT, SIDE_ONE, SIDE_TWO, TOP }
