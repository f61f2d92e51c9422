/*
 * Feedback payload in which only message must be given; category defaults to GENERAL and rating to
 * 5.
 */
package com.norsavia.network

data class FeedbackSubmitRequest(
    val userId: String? = null,
    val userEmail: String? = null,
    val category: String = "GENERAL",
    val message: String,
    val deviceInfo: String = "",
    val rating: Int = 5
)
