/*
 * Holds partner details both as flat fields and as an optional nested PartnerData; every field has
 * a default.
 */
package com.norsavia.network

data class PartnerInfoResponse(
    val success: Boolean = true,
    val isPartner: Boolean = true,
    val isVip: Boolean = false,
    val referralCode: String? = null,
    val referralLink: String? = null,
    val referralBalanceRub: Int = 0,
    val totalConversions: Int = 0,
    val totalEarnedRub: Int = 0,
    val partner: PartnerData? = null
)
