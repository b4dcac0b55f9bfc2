/*
 * Keeps at most one viewability tracker at a time and records whether the current session has
 * reported viewability. Callers must first call `prepareTracking`, which stops any earlier
 * tracker, clears the flag, and builds a new tracker through the factory with a listener that sets
 * the flag. `startSession` then starts the prepared tracker. Prepare, start and stop run under one
 * lock. Pause and resume act directly on whatever tracker is current.
 */
package io.oblatec.internal.viewability

import android.view.View

import io.oblatec.internal.tracking2.DisplayBannerTrackingData

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

/**
 * Common interface for controlling tracking state
 */
internal interface TrackingController {
    /**
     * Whether tracking is currently active
     */
    val isTracking: Boolean

    /**
     * Whether viewability has been triggered in current session
     */
    val isViewabilityTriggered: Boolean

    /**
     * Pauses tracking that's already running
     */
    fun pauseTracking()

    /**
     * Resume tracking that was paused
     */
    fun resumeTracking()

    /**
     * Stops tracking
     */
    fun stopTracking()

    /**
     * Starts the prepared tracker, if any.
     */
    fun startSession()

    /**
     * Prepares tracking for a new view, completely stopping previous tracking session.
     * It must be explicitly started using startSession()
     */
    fun prepareTracking(
        view: View,
        listener: ViewabilityTracker.ViewableListener,
        scope: CoroutineScope,
        trackingData: DisplayBannerTrackingData,
    )

    /**
     * Default implementation of TrackingController
     */
    class DefaultTrackingController(
        private val viewabilityTrackerFactory: ViewabilityTrackerFactory,
    ) : TrackingController {
        // Holds the prepared tracker from `prepareTracking` until `stopTracking` or the next
        // prepare. `isTracking` is therefore true once a tracker is prepared, even before it has
        // been started.
        private val trackerRef = AtomicReference<ViewabilityTracker?>(null)
        // Set only by the wrapping listener and cleared only by `prepareTracking`, so it describes
        // the current session alone.
        private val viewabilityTriggered = AtomicBoolean(false)
        private val lock = Any()

        override val isTracking: Boolean
            get() = trackerRef.get() != null

        override val isViewabilityTriggered: Boolean
            get() = viewabilityTriggered.get()

        /**
         * Stops and removes the current tracker if it exists
         */
        private fun stopCurrentTracker() {
            // `getAndSet` clears the reference and hands the old tracker to exactly one caller,
            // which then stops it.
            trackerRef.getAndSet(null)?.stop()
        }

        override fun pauseTracking() {
            // Does nothing when no tracker is prepared.
            trackerRef.get()?.pause()
        }

        override fun resumeTracking() {
            trackerRef.get()?.resume()
        }

        override fun stopTracking() {
            synchronized(lock) {
                stopCurrentTracker()
            }
        }

        override fun startSession() {
            synchronized(lock) {
                // Does nothing when `prepareTracking` has not been called, or when `stopTracking`
                // has cleared the tracker.
                trackerRef.get()?.start()
            }
        }

        override fun prepareTracking(
            view: View,
            listener: ViewabilityTracker.ViewableListener,
            scope: CoroutineScope,
            trackingData: DisplayBannerTrackingData,
        ) {
            synchronized(lock) {
                stopCurrentTracker()
                // The flag is cleared before the new tracker exists, so a report from the old
                // session cannot carry over.
                viewabilityTriggered.set(false)

                val viewabilityListener =
                    object : ViewabilityTracker.ViewableListener {
                        // The flag is set before the caller's listener runs, so code in that
                        // listener already sees `isViewabilityTriggered` as true.
                        override fun onViewable(trackingData: DisplayBannerTrackingData) {
                            // Mark viewability as triggered
                            viewabilityTriggered.set(true)

                            listener.onViewable(trackingData)
                        }
                    }

                val tracker =
                    viewabilityTrackerFactory.create(
                        view = view,
                        listener = viewabilityListener,
                        scope = scope,
                        trackingData = trackingData,
                    )

                trackerRef.set(tracker)
            }
        }
    }
}
