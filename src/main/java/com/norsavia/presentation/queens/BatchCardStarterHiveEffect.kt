package com.norsavia.presentation.queens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.norsavia.data.QueenBatchEntity

/**
 * LaunchedEffect that copies the batch's starterHiveNumber into the local
 * text state, or an empty string when the batch has none.
 */
@Composable
fun BatchCardStarterHiveEffect(batch: QueenBatchEntity, localStarterHive: MutableState<String>) {
    // Keyed on the hive number, so a user's edit to the local text is only overwritten when the
    // stored number itself changes, such as 3 to 4.
    LaunchedEffect(key1 = batch.starterHiveNumber) {
        localStarterHive.value = batch.starterHiveNumber?.toString() ?: ""
    }
}
