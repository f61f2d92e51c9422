package com.norsavia.presentation.queens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.norsavia.data.QueenBatchEntity

/**
 * LaunchedEffect that copies the batch's breed into the local text state,
 * or an empty string when the batch has none.
 */
@Composable
fun BatchCardBreedEffect(batch: QueenBatchEntity, localBreed: MutableState<String>) {
    // Keyed on the breed, so the local text is reset only when the stored breed changes;
    // recomposition alone leaves edits intact.
    LaunchedEffect(key1 = batch.breed) {
        localBreed.value = batch.breed ?: ""
    }
}
