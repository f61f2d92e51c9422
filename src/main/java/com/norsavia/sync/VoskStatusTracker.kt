/*
 * Holds one process-wide VoskState, starting at IDLE. updateState sets it, and collectors of state
 * receive only the latest distinct value.
 */
package com.norsavia.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VoskStatusTracker {
    private val _state = MutableStateFlow(VoskState.IDLE)
    val state: StateFlow<VoskState> = _state.asStateFlow()

    fun updateState(newState: VoskState) {
        _state.value = newState
    }
}
