package com.selsatia.dmr.account

/** What the media runtime shows others of the floor; Unknown until the room reports it. */
enum class AccountLiveFloorStatus {
    Unknown,
}
