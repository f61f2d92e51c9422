/*
 * An email and password, sent as an authentication request body.
 */
package com.norsavia.network

data class AuthRequest(
    val email: String,
    val password: String
)
