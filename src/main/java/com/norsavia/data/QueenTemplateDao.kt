package com.norsavia.data

import kotlinx.coroutines.flow.Flow

/**
 * Template storage; getActiveTemplate emits null when no template is active.
 */
interface QueenTemplateDao {
    fun getActiveTemplate(): Flow<QueenTemplateEntity?>

    suspend fun getTemplateByIdOnce(id: String): QueenTemplateEntity?

    fun getAllTemplates(): Flow<List<QueenTemplateEntity>>

    suspend fun upsertTemplate(template: QueenTemplateEntity)

    suspend fun upsertTemplates(templates: List<QueenTemplateEntity>)

    /**
     * Pairs with activateTemplate, which leaves only one template active, the one
     * getActiveTemplate emits.
     */
    suspend fun deactivateAllTemplates()

    suspend fun activateTemplate(id: String)

    /**
     * Delete a template by id.
     */
    suspend fun deleteTemplateById(id: String)
}
