/*
 * Counts a duration down to zero only while an observed paused flag is false, measuring real
 * elapsed time rather than trusting tick spacing. Each distinct paused value cancels the current
 * ticker and, when unpaused with time left and not finished, starts a loop of processTick calls.
 * Restarts and ticks share tickMutex, the remaining-time state, the last-tick timestamp and the
 * finished flag, so onEnded fires at most once.
 */
package io.oblatec.internal.countdown

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-based countdown that supports pause/resume with configurable tick interval.
 *
 * @param totalMillis total duration to count down in milliseconds
 * @param tickMillis how often to emit a tick in milliseconds
 * @param isPausedFlow flow that indicates whether the countdown is paused
 * @param scope coroutine scope used to observe the paused flow
 * @param onEnded callback invoked when the countdown reaches zero
 */
internal class PausableCountdown(
    totalMillis: Long,
    private val tickMillis: Long = 1_000,
    private val isPausedFlow: Flow<Boolean>,
    private val scope: CoroutineScope,
    private val onEnded: () -> Unit = {}
) {
    // Starts at totalMillis, is clamped at zero, and is exposed read-only through remainingMillis.
    private val remainingMillisState = MutableStateFlow(totalMillis)
    // Elapsed-realtime stamp of the last tick or ticker start, used as the baseline for the next
    // delta.
    private val lastTickTimeMillis = AtomicLong(0)
    // Latches true at zero or on cancel, blocking later restarts and a second onEnded call.
    private val finished = AtomicBoolean(false)
    // Serializes ticker restarts with ticks so a pause change cannot interleave with a tick's
    // subtract-and-finish step.
    private val tickMutex = Mutex()
    private var tickerJob: Job? = null

    val remainingMillis: Long
        get() = remainingMillisState.value

    init {
        scope.launch {
            // Repeated values are skipped, and collectLatest cancels handling of an older value
            // when a newer one arrives.
            isPausedFlow.distinctUntilChanged().collectLatest { paused ->
                tickMutex.withLock {
                    launchTickerJob(paused)
                }
            }
        }
    }

    /** Cancels the internal ticker coroutine; a later unpause does not start it again. */
    fun cancel() {
        finished.set(true)
        tickerJob?.cancel()
    }

    /**
     * starts the ticker for countdown
     */
    internal fun launchTickerJob(paused: Boolean) {
        // Cancelling first leaves no old ticker running, and a paused value leaves none at all.
        tickerJob?.cancel()
        if (!paused && remainingMillisState.value > 0 && !finished.get()) {
            // Resetting the baseline means paused time is never subtracted: paused 5 s, then one 1
            // s tick subtracts about 1_000 ms, not 6_000.
            lastTickTimeMillis.set(SystemClock.elapsedRealtime())
            tickerJob = scope.launch {
                while (isActive && remainingMillisState.value > 0) {
                    processTick()
                }
            }
        }
    }

    internal suspend fun processTick() {
        tickMutex.withLock {
            // The delay only sets cadence; the subtracted amount is the measured delta, so a late
            // wake-up still subtracts the true elapsed time.
            delay(tickMillis)

            val now = SystemClock.elapsedRealtime()
            // Swaps in now and returns the previous stamp: last 10_000, now 11_020 gives delta
            // 1_020.
            val delta = now - lastTickTimeMillis.getAndSet(now)
            while (true) {
                val current = remainingMillisState.value
                // Retried until the compare-and-set wins; current 700 with delta 1_020 clamps to
                // 0.
                val next = max(0, current - delta)
                if (remainingMillisState.compareAndSet(current, next)) break
            }

            if (remainingMillisState.value == 0L && !finished.get()) {
                finished.set(true)
                onEnded.invoke()
                tickerJob?.cancel()
                tickerJob = null
            }
        }
    }
}
