/*
 * Builds the tracker for each session behind an interface, so `TrackingController` does not
 * construct trackers itself. The default factory creates a `BaseViewabilityTracker` with its own
 * defaults: a 0.5 visible ratio, 1000 ms of viewable time, the default visibility calculator and
 * an `ObstructionChecker`.
 */
package io.oblatec.internal.viewability

import android.view.View

import io.oblatec.internal.tracking2.DisplayBannerTrackingData

import kotlinx.coroutines.CoroutineScope

/**
 * Factory for creating ViewabilityTracker instances
 */
internal interface ViewabilityTrackerFactory {
    /**
     * Each call returns a new tracker that has not been started yet.
     */
    fun create(
        view: View,
        listener: ViewabilityTracker.ViewableListener,
        scope: CoroutineScope,
        trackingData: DisplayBannerTrackingData,
    ): ViewabilityTracker

    /**
     * Default implementation of ViewabilityTrackerFactory
     */
    class DefaultViewabilityTrackerFactory : ViewabilityTrackerFactory {
        override fun create(
            view: View,
            listener: ViewabilityTracker.ViewableListener,
            scope: CoroutineScope,
            trackingData: DisplayBannerTrackingData,
        ): ViewabilityTracker =
            ViewabilityTracker.BaseViewabilityTracker(
                view = view,
                listener = listener,
                coroutineScope = scope,
                trackingData = trackingData,
            )
    }
}
