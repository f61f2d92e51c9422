/*
 * Invoking this only runs the given success callback; it does no deletion work itself.
 */
package com.norsavia.viewmodel

import kotlinx.coroutines.CoroutineScope

class DeleteInspectionBlock(
    private val onSuccess: () -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onSuccess()
    }
}
