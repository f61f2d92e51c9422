/*
 * Carries the email, otp and new password, all required non-null strings.
 */
package com.norsavia.network

data class ResetPasswordRequest(
    val email: String,
    val otp: String,
    val newPassword: String
)
