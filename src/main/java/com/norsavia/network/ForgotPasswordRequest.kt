/*
 * Carries only the email for a password-reset request.
 */
package com.norsavia.network

data class ForgotPasswordRequest(
    val email: String
)
