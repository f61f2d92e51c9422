/*
 * Result of creating a payment; its id and confirmation URL may be null.
 */
package com.norsavia.network

data class PaymentCreateResponse(
    val success: Boolean,
    val paymentId: String? = null,
    val confirmationUrl: String? = null
)
