/*
 * Deletes one apiary by id through the view model's offline repository, passing the application
 * context, and returns that repository call's Boolean result.
 */
package com.norsavia.viewmodel

import android.app.Application
import kotlinx.coroutines.CoroutineScope

class DeleteApiaryBlock(
    private val viewModel: ApiaryViewModel,
    private val targetApiaryId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return viewModel.offlineRepository.deleteApiary(viewModel.getApplication<Application>().applicationContext, targetApiaryId)
    }
}
