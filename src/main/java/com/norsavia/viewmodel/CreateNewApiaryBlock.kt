/*
 * Creates an apiary from a given name. It builds a random id, stores the row through the view
 * model's database, then tries to register the same id and name with the server, and finally
 * selects the new apiary.
 */
package com.norsavia.viewmodel

import android.util.Log
import com.norsavia.data.ApiaryEntity
import com.norsavia.network.ApiaryCreateRequest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateNewApiaryBlock(
    private val name: String,
    private val viewModel: ApiaryViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The id is the prefix plus the first 8 hex characters of a dashless random UUID.
        val newId = "apiary_" + UUID.randomUUID().toString().replace("-", "").take(8)
        val newApiary = ApiaryEntity(
            id = newId,
            name = name
        )
        // Saved locally first; a failed server sync is only logged.
        viewModel.db.apiaryDao().insert(newApiary)

        try {
            val response = viewModel.api.createApiary(
                ApiaryCreateRequest(
                    id = newId,
                    name = name
                )
            )
            if (!response.isSuccessful) {
                Log.e("ApiaryViewModel", "Failed to sync apiary creation: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e("ApiaryViewModel", "Error syncing apiary creation: ${e.message}")
        }

        // Selection runs on the main dispatcher whether or not the server sync succeeded.
        withContext(Dispatchers.Main) {
            viewModel.selectApiary(newId)
        }
    }
}
