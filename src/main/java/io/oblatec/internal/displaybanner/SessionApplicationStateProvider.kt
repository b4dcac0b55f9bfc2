/*
 * Mirrors the SDK's paused flag as a background or foreground state. The StateFlow starts from the
 * paused check made at construction, and startTracking then collects the SDK's paused flow in the
 * caller's scope, updating the StateFlow and invoking the callback on each emission.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.lifecycle.ApplicationState
import io.oblatec.sdk.OblatecSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class SessionApplicationStateProvider : ApplicationStateTracker {

    private var job: Job? = null

    private val applicationState = MutableStateFlow(
        if (OblatecSDK.isSdkCurrentlyPaused) {
            ApplicationState.BACKGROUND
        } else {
            ApplicationState.FOREGROUND
        }
    )

    override val applicationStateFlow: StateFlow<ApplicationState?> =
        applicationState.asStateFlow()

    override fun startTracking(
        scope: CoroutineScope,
        onStateChange: (ApplicationState) -> Unit
    ) {
        // Cancels any earlier collection first, so repeated startTracking calls leave only one
        // collector running.
        stopTracking()

        job = OblatecSDK.isPausedFlow
            .onEach { isPaused ->
                val state = if (isPaused) {
                    ApplicationState.BACKGROUND
                } else {
                    ApplicationState.FOREGROUND
                }

                // The StateFlow is set before the callback runs, so a callback that reads
                // getApplicationStateFlow sees the new state.
                applicationState.value = state
                onStateChange(state)
            }
            .launchIn(scope)
    }

    override fun stopTracking() {
        job?.cancel()
        job = null
    }
}
