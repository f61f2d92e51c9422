package com.norsavia.data

/**
 * Typed status taxonomy for queens.
 */
enum class QueenStatus {
    /** A queen cell that has not yet emerged. */
    QUEEN_CELL,

    /** Emerged virgin queen, not yet mated. */
    VIRGIN,

    /** Mated and laying. */
    LAYING,

    /** Set aside in a banking/overwintering nuc. */
    BANKED,

    /** Sold or transferred away from the operation. */
    SOLD,

    /** Lost or dead. */
    LOST_DEAD,

    /** Replaced by a newer queen; no longer active. */
    REPLACED
}
