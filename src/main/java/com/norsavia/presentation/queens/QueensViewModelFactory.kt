/*
 * QueensViewModel takes constructor arguments that the default factory cannot supply, so this
 * factory passes the route's own instances through.
 */
package com.norsavia.presentation.queens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norsavia.data.HiveDao
import com.norsavia.data.InspectionDao
import com.norsavia.data.QueenDao
import com.norsavia.network.SessionManager
import com.norsavia.repository.OfflineRepository

/**
 * Builds a QueensViewModel from the DAOs, repository and session its screen route hands over.
 */
class QueensViewModelFactory(
    private val queenDao: QueenDao,
    private val hiveDao: HiveDao,
    private val inspectionDao: InspectionDao,
    private val repository: OfflineRepository,
    private val sessionManager: SessionManager
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always returns a QueensViewModel. The unchecked cast fails at the
     * caller only if T names another type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        QueensViewModel(queenDao, hiveDao, inspectionDao, repository, sessionManager) as T
}
