/*
 * Holds one question's id, answer text and status as read-only values.
 */
package com.norsavia.repository

data class Question(
    val id: String,
    val answer: String,
    val status: String
)
