/*
 * Holds the update download's current state as one process-wide StateFlow starting at Idle;
 * writers set _state and readers see only its latest value.
 */
package com.portal.wg.lite.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateProgress {
    val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    sealed class State {
        object Idle : State()
        data class Downloading(val text: String, val percent: Int) : State()
        data class Completed(val path: String) : State()
        data class Failed(val message: String) : State()
    }
}
