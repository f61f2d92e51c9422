package com.norsavia.presentation.queens

import com.norsavia.data.InspectionEntity
import com.norsavia.data.QueenEntity

/**
 * State of the queen passport: the queen, her hive's last inspection, and the edit, loading and
 * result flags of the actions started from it.
 */
data class QueenPassportUiState(
    val queen: QueenEntity? = null,
    val inspection: InspectionEntity? = null,
    val isEditing: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false
)
