/*
 * The two possible answers to a call alert: accept or decline.
 */
package com.selsatia.dmr.account

enum class AccountCallAlertDecision { ACCEPT, DECLINE }
