package io.oblatec.internal.displaybanner

import io.oblatec.internal.lifecycle.ApplicationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for tracking application state.
 *
 * Provides a coroutine-based API for observing application state changes.
 */
interface ApplicationStateTracker {
    /**
     * StateFlow of the current application state, or null when unknown.
     */
    val applicationStateFlow: StateFlow<ApplicationState?>

    /**
     * Starts tracking application state changes.
     *
     * @param scope The coroutine scope to use for collecting state changes.
     * @param onStateChange Callback invoked whenever the application state changes.
     */
    fun startTracking(scope: CoroutineScope, onStateChange: (ApplicationState) -> Unit)

    /**
     * Stops tracking application state changes.
     */
    fun stopTracking()
}
