package com.norsavia.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Resolves apiary entity for given id and forwards it downstream.
 */
suspend fun FlowCollector<com.norsavia.data.ApiaryEntity?>.emitApiaryById(
    viewModel: com.norsavia.viewmodel.ApiaryViewModel,
    id: String
) = emitAll(viewModel.apiaryDao.getApiaryById(id))
