/*
 * Keeps a queue of pending deletions as a JSON array in a file in the app's private files
 * directory. Each public call reads the whole file, changes the list in memory and writes it all
 * back. The object lock held by every public method keeps those read-modify-write steps from
 * interleaving. Entries are keyed by entity id plus entity type.
 */
package com.norsavia.sync

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object PendingDeletionManager {
    private const val FILE_NAME = "pending_deletions.json"
    private val gson = Gson()

    private fun getFile(context: Context): File {
        return File(context.filesDir, FILE_NAME)
    }

    @Synchronized
    fun addDeletion(context: Context, deletion: PendingDeletion) {
        try {
            val currentList = getDeletions(context).toMutableList()
            // An existing entry with the same id and type blocks the add, even if its apiary id or
            // time differ, so the first queued record is kept.
            val exists = currentList.any { it.entityId == deletion.entityId && it.entityType == deletion.entityType }
            if (exists) return
            currentList.add(deletion)
            saveDeletions(context, currentList)
            Log.d("DeletionManager", "Added pending deletion: $deletion")
        } catch (e: Exception) {
            Log.e("DeletionManager", "Failed to add deletion", e)
        }
    }

    @Synchronized
    fun getDeletions(context: Context): List<PendingDeletion> {
        val file = getFile(context)
        if (!file.exists()) return emptyList()
        return try {
            val json = file.readText()
            val type = object : TypeToken<List<PendingDeletion>>() {}.type
            // Gson returns null for an empty file, which is mapped to an empty list like a missing
            // file.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // A file that cannot be read or parsed also yields an empty list, so the next add or
            // remove writes a list built from nothing over it.
            Log.e("DeletionManager", "Failed to read deletions", e)
            emptyList()
        }
    }

    @Synchronized
    fun removeDeletion(context: Context, entityId: String, entityType: String) {
        try {
            val currentList = getDeletions(context).toMutableList()
            // Drops every entry matching both id and type; with no match, the unchanged list is
            // still written back.
            val filteredList = currentList.filter {
                !(it.entityId == entityId && it.entityType == entityType)
            }
            saveDeletions(context, filteredList)
            Log.d("DeletionManager", "Removed pending deletion for $entityId ($entityType)")
        } catch (e: Exception) {
            Log.e("DeletionManager", "Failed to remove deletion", e)
        }
    }

    private fun saveDeletions(context: Context, list: List<PendingDeletion>) {
        val file = getFile(context)
        try {
            val json = gson.toJson(list)
            file.writeText(json)
        } catch (e: Exception) {
            Log.e("DeletionManager", "Failed to save deletions", e)
        }
    }
}
