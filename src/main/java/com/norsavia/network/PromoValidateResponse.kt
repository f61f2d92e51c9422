/*
 * Holds a promo check reply whose success and valid flags are separate, plus an optional promo
 * code, discount price and message.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

data class PromoValidateResponse(
    val success: Boolean,
    val valid: Boolean = false,
    @SerializedName("promoCode")
    val promoCode: String? = null,
    @SerializedName("discountPriceRub")
    val discountPriceRub: Int? = null,
    val message: String? = null,
)
