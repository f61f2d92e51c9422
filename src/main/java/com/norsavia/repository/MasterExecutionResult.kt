/*
 * A closed set of outcomes, in which only a conflict must carry a message.
 */
package com.norsavia.repository

sealed class MasterExecutionResult {
    object Success : MasterExecutionResult()
    data class Conflict(val message: String) : MasterExecutionResult()
    data class Error(val message: String? = null) : MasterExecutionResult()
}
