/*
 * Carries a single promo code to be checked.
 */
package com.norsavia.network

data class PromoValidateRequest(val promoCode: String)
