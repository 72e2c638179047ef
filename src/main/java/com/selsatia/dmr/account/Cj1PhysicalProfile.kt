/*
 * Physical profile values carried by each feature-state report.
 */
package com.selsatia.dmr.account

enum class Cj1PhysicalProfile { STANDARD, GLOVE, ACCESSIBILITY, CUSTOM }
