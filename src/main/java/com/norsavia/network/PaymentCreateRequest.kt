/*
 * Payment creation payload: a required tariff code and an optional promo code.
 */
package com.norsavia.network

data class PaymentCreateRequest(val tariffCode: String, val promoCode: String? = null)
