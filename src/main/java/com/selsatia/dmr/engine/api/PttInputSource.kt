package com.selsatia.dmr.engine.api

/** Where the PTT input came from. */
enum class PttInputSource { TOUCH, PHYSICAL, BLUETOOTH }
