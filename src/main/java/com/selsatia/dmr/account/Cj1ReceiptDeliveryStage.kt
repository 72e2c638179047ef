/*
 * Delivery stages, with ordinals following declaration order: SAVE first, COMPLETE last.
 */
package com.selsatia.dmr.account

enum class Cj1ReceiptDeliveryStage { SAVE, POST, VALIDATE, DELETE, COMPLETE }
