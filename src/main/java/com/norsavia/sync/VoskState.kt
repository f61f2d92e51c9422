/*
 * Lists the four states published through VoskStatusTracker.
 */
package com.norsavia.sync

enum class VoskState {
    IDLE,
    UNPACKING,
    LISTENING,
    RECORDING
}
