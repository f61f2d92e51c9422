/*
 * The apiary's id and name, sent as a request body.
 */
package com.norsavia.network

data class ApiaryCreateRequest(
    val id: String,
    val name: String
)
