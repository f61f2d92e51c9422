/*
 * Converts network DTOs into the data layer's entities, and one queen entity back into a DTO.
 * Nullable DTO fields get fixed placeholders such as -1, 0, "" or "UNKNOWN", so the entities
 * receive concrete values. Fields holding JSON are stored as text from toString, and stats is
 * parsed back when a queen returns to DTO form.
 */
package com.norsavia.network

import com.norsavia.data.ApiaryEntity
import com.norsavia.data.HiveEntity
import com.norsavia.data.InspectionEntity
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.QueenEntity
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.UUID

// Missing ids get a fresh random UUID; a missing hive number becomes -1.
fun HiveDto.toEntity(apiaryId: String): HiveEntity = HiveEntity(
    id ?: UUID.randomUUID().toString(),
    apiaryId,
    hiveNumber ?: -1,
    status = status ?: "GREEN",
    lastInspectionDate = lastInspectionDate ?: "",
    queenStatus = queenStatus ?: "UNKNOWN"
)

// JSON fields are stored as raw JSON strings.
fun InspectionDto.toEntity(): InspectionEntity {
    // A new Gson instance is built on each call to serialize the quotes list, and a null list is
    // written as "[]".
    val gson = Gson()
    return InspectionEntity(
        id ?: UUID.randomUUID().toString(),
        hiveNumber ?: -1,
        timestamp ?: "",
        transcription ?: "",
        observations?.toString() ?: "{}",
        gson.toJson(observationQuotes ?: emptyList<String>()),
        doneTasks?.toString() ?: "[]",
        plannedTasks?.toString() ?: "[]",
        materials?.toString() ?: "[]",
        plannedMaterials?.toString() ?: "[]"
    )
}

/**
 * Unlike status or breed, hiveId, hiveNumber and acceptanceDate pass through unchanged, nulls
 * included; a missing year becomes 0.
 */
fun QueenDto.toEntity(apiaryId: String): QueenEntity = QueenEntity(
    id ?: UUID.randomUUID().toString(),
    apiaryId,
    hiveId,
    status ?: "UNKNOWN",
    breed ?: "UNKNOWN",
    line ?: "",
    year ?: 0,
    markColor ?: "NONE",
    stats?.toString() ?: "{}",
    hiveNumber,
    acceptanceDate
)

/**
 * Malformed stats text makes JsonParser throw; the "{}" default written by toEntity parses to an
 * empty object.
 */
fun QueenEntity.toDto(): QueenDto = QueenDto(
    id,
    hiveId,
    hiveNumber,
    status,
    breed,
    line,
    year,
    markColor,
    JsonParser.parseString(stats),
    acceptanceDate
)

/**
 * Copies every field in order without the placeholder defaults the other mappers apply.
 */
fun QueenBatchDto.toEntity(): QueenBatchEntity = QueenBatchEntity(
    id,
    apiaryId,
    name,
    starterHiveNumber,
    breederQueenId,
    stage,
    graftedCount,
    acceptedCount,
    graftingDate,
    templateName,
    breed,
    completedSteps
)

/**
 * updatedAt is not carried into the entity.
 */
fun ApiaryDto.toEntity(): ApiaryEntity = ApiaryEntity(
    id,
    name,
    latitude,
    longitude,
    seasonalSummary
)
