/*
 * Room access to the queen_templates table: the active-template and list reads are Flows that emit
 * again as the table changes, and writes are suspend calls. To switch the active template, call
 * deactivateAllTemplates and then activateTemplate, since activating alone leaves earlier rows
 * active.
 */
package com.norsavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueenTemplateDao {
    /**
     * Emits null when no template is active.
     */
    @Query("SELECT * FROM queen_templates WHERE isActive = 1 LIMIT 1")
    fun getActiveTemplate(): Flow<QueenTemplateEntity?>

    @Query("SELECT * FROM queen_templates WHERE id = :id")
    suspend fun getTemplateByIdOnce(id: String): QueenTemplateEntity?

    @Query("SELECT * FROM queen_templates ORDER BY name ASC")
    fun getAllTemplates(): Flow<List<QueenTemplateEntity>>

    /**
     * A conflicting row is replaced as a whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTemplate(template: QueenTemplateEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTemplates(templates: List<QueenTemplateEntity>)

    @Query("UPDATE queen_templates SET isActive = 0")
    suspend fun deactivateAllTemplates()

    @Query("UPDATE queen_templates SET isActive = 1 WHERE id = :id")
    suspend fun activateTemplate(id: String)

    /**
     * Delete a template by id.
     */
    @Query("DELETE FROM queen_templates WHERE id = :id")
    suspend fun deleteTemplateById(id: String)
}
