/*
 * Wraps a MutableStateFlow of the banner ad unit state. Observers get a read-only StateFlow, and
 * the only way to write is updateState.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.state.DisplayBannerAdUnitState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for managing reactive state of [DisplayBannerAdUnitState].
 *
 * Provides a flow-based API for observing state changes and updating the state.
 */
interface StateHolder {
    /**
     * StateFlow of the current [DisplayBannerAdUnitState].
     *
     * Emits the current state immediately upon collection and all subsequent state updates.
     */
    val state: StateFlow<DisplayBannerAdUnitState>

    /**
     * Updates the current state with a new [DisplayBannerAdUnitState].
     *
     * The new state will be emitted to all active collectors of [state].
     *
     * @param newState The new state to update to.
     */
    fun updateState(newState: DisplayBannerAdUnitState)

    /**
     * Default implementation of [StateHolder].
     *
     * Uses [MutableStateFlow] to maintain reactive state and provides
     * thread-safe state updates and observation.
     */
    class DefaultStateHolder(
        initialState: DisplayBannerAdUnitState = DisplayBannerAdUnitState()
    ) : StateHolder {

        // StateFlow compares values by equality and conflates them: setting a state equal to the
        // current one emits nothing, and when updates come quickly a slow collector may receive
        // only the latest one.
        private val stateRef = MutableStateFlow(initialState)

        override val state: StateFlow<DisplayBannerAdUnitState>
            get() = stateRef

        // The state is replaced in a single step with no merge, so callers must pass a complete
        // state and not only the changed fields.
        override fun updateState(newState: DisplayBannerAdUnitState) {
            stateRef.value = newState
        }
    }

}
