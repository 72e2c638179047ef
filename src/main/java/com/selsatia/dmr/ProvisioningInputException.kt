/*
 * Carries a provisioning input error code that provisioningFailure maps to a user message.
 */
package com.selsatia.dmr

class ProvisioningInputException(val code: String) : IllegalArgumentException(code)
