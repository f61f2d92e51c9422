package com.norsavia.data

/**
 * Genetische afstamming van een koningin.
 */
enum class QueenBreed {
    /**
     * UNKNOWN marks an unrecorded lineage. LOCAL is a separate, known origin.
     */
    CARNICA,
    BUCKFAST,
    CARPATHIAN,
    MELLIFERA,
    CAUCASIAN,
    LIGUSTICA,
    LOCAL,
    UNKNOWN;
}
