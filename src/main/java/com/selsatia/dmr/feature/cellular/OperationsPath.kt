/*
 * Declares exactly three path values: RF, CELLULAR and OFFLINE.
 */
package com.selsatia.dmr.feature.cellular

public enum class OperationsPath { RF, CELLULAR, OFFLINE }
