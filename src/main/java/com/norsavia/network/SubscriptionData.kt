/*
 * Holds nullable subscription fields; SerializedName fixes each JSON key, so renaming a property
 * keeps the wire format.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

data class SubscriptionData(
    @SerializedName("tariffCode")
    val tariffCode: String? = null,

    @SerializedName("tariffName")
    val tariffName: String? = null,

    @SerializedName("expiresAt")
    val expiresAt: String? = null,

    @SerializedName("daysLeft")
    val daysLeft: Int? = null
)
