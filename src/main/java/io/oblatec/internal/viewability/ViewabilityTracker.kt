/*
 * Measures continuous viewable time for a view. `BaseViewabilityTracker` launches a coroutine on
 * the SDK's main dispatcher that checks the view about once a second. The view counts as viewable
 * when its visible ratio reaches `requiredRatio` and the obstruction detector does not flag it.
 * The viewable time adds up across checks and drops to zero on any failed check. When it reaches
 * `requiredMillis`, the listener is called once and the tracker stops itself. `start` and `stop`
 * share a lock. `pause` and `resume` only flip a flag that the loop reads.
 */
package io.oblatec.internal.viewability

import android.os.SystemClock
import android.view.View

import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import io.oblatec.sdk.OblatecSDK

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Common interface for viewability tracking
 */
internal interface ViewabilityTracker {
    /**
     * Start tracking viewability
     */
    fun start()

    /**
     * Stop tracking viewability
     */
    fun stop()

    /**
     * Pause tracking but keep the tracker alive
     */
    fun pause()

    /**
     * Resume tracking from paused state
     */
    fun resume()

    /**
     * Listener for viewability events
     */
    fun interface ViewableListener {
        fun onViewable(trackingData: DisplayBannerTrackingData)
    }

    /**
     * Base implementation of ViewabilityTracker with the core logic
     */
    class BaseViewabilityTracker(
        private val view: View,
        private val listener: ViewableListener,
        private val coroutineScope: CoroutineScope,
        private val trackingData: DisplayBannerTrackingData,
        private val visibilityCalculator: VisibilityCalculator = VisibilityCalculator.DefaultVisibilityCalculator(),
        private val requiredRatio: Float = 0.5f,
        private val requiredMillis: Long = 1000L,
        private val obstructionDetector: ObstructionDetector = ObstructionChecker(1 - requiredRatio),
    ) : ViewabilityTracker {
        /**
         * Non-null while a loop is running. `stop` clears it so that `start` can launch again.
         */
        private val job = AtomicReference<Job?>(null)
        private val paused = AtomicBoolean(false)
        /**
         * Mirrors the loop's running total. It is read once when a loop starts and set back to
         * zero by `stop`.
         */
        private val elapsedViewableMillis = AtomicLong(0L)
        private val lock = Any()

        /**
         * With the defaults, the obstruction detector's limit is 1 − 0.5 = 0.5. The obstruction
         * check runs only when the ratio check passes.
         */
        private fun isViewableNow(): Boolean =
            visibilityCalculator.visibleRatio(view) >= requiredRatio && !obstructionDetector.isObstructed(view)

        override fun start() {
            synchronized(lock) {
                // A second `start` while a loop is running is ignored.
                if (job.get() != null) return

                val newJob =
                    coroutineScope.launch(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER) {
                        var accumulatedMillis = elapsedViewableMillis.get()
                        var lastCheckTime = SystemClock.elapsedRealtime()

                        while (isActive) {
                            // The delay comes first, so the first check happens about one second
                            // after `start`.
                            delay(1000L)

                            // Paused ticks keep the total unchanged and move `lastCheckTime`
                            // forward, so paused time is never credited.
                            if (paused.get()) {
                                lastCheckTime = SystemClock.elapsedRealtime()
                                continue
                            }

                            val currentTime = SystemClock.elapsedRealtime()
                            // The whole interval since the last check is credited on a viewable
                            // check. With the defaults, a view that is viewable at the first tick
                            // (about 1003 ms) reaches 1000 and fires right away. One failed check
                            // restarts the count.
                            val elapsedSinceLastCheck = currentTime - lastCheckTime
                            accumulatedMillis =
                                if (isViewableNow()) {
                                    accumulatedMillis + elapsedSinceLastCheck
                                } else {
                                    0L // Reset on visibility loss
                                }
                            elapsedViewableMillis.set(accumulatedMillis)
                            lastCheckTime = currentTime

                            if (accumulatedMillis >= requiredMillis) {
                                // `stop` cancels this same coroutine and resets its state. The
                                // `break` ends the loop at once, because cancellation would only
                                // take effect at the next suspension.
                                listener.onViewable(trackingData)
                                stop()
                                break
                            }
                        }
                    }

                job.set(newJob)
            }
        }

        override fun stop() {
            synchronized(lock) {
                job.get()?.cancel()
                job.set(null)
                // The pause flag and the viewable total are both reset, so a later `start` begins
                // unpaused from zero.
                paused.set(false)
                elapsedViewableMillis.set(0L) // Reset elapsed time when stopping
            }
        }

        override fun pause() {
            paused.set(true)
        }

        override fun resume() {
            paused.set(false)
        }
    }
}
