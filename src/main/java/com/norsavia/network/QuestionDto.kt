/*
 * Carries a question's id, answer and status, any of which may be null.
 */
package com.norsavia.network

data class QuestionDto(
    val id: String?,
    val answer: String?,
    val status: String?
)
