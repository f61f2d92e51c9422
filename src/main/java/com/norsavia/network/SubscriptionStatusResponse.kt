/*
 * Carries a subscription status result; every field has a default, with success true, other flags
 * false and the rest null.
 */
package com.norsavia.network

data class SubscriptionStatusResponse(
    val success: Boolean = true,
    val hasActiveSubscription: Boolean = false,
    val isVip: Boolean = false,
    val tariffCode: String? = null,
    val tariffName: String? = null,
    val referralCode: String? = null,
    val referralLink: String? = null,
    val subscription: SubscriptionData? = null
)
