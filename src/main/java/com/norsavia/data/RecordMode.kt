/*
 * The kind of recording; records default to INSPECTION.
 */
package com.norsavia.data

enum class RecordMode {
    INSPECTION, MASTER, QUESTION, PLANNER
}
