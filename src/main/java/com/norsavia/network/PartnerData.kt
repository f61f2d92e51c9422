package com.norsavia.network

import com.google.gson.annotations.SerializedName

// ==================== PARTNER DTO ====================

data class PartnerData(
    @SerializedName("isPartner") val isPartner: Boolean = true,
    @SerializedName("referralCode") val referralCode: String? = null,
    @SerializedName("referralLink") val referralLink: String? = null,
    @SerializedName("referralBalanceRub") val referralBalanceRub: Int = 0,
    @SerializedName("totalConversions") val totalConversions: Int = 0
)
