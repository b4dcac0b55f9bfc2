/*
 * Tracks wall-clock time since a pacing period began and checks it against one ad interval that
 * the companion object shares across all instances. Call startCountingPacingTime first; until
 * then, elapsed time is counted from the epoch.
 */
package io.oblatec.internal.pacing

import kotlin.math.max

open class PacingTimer {
    internal var startPlayingTime: Long = 0

    fun getElapsedTime() = getCurrentTime() - startPlayingTime

    public open fun getCurrentTime(): Long = System.currentTimeMillis()

    // Whole seconds left until 10 s before the pacing interval ends, never negative
    internal fun getPacingDelayInSeconds() = (
        max(
            adFrequencyMillis - 10000 - getElapsedTime(),
            0L
        ) / 1000
    ).toInt()

    /**
     * This goes negative once the interval has passed.
     */
    internal fun getPacingRemainingTime() = adFrequencyMillis - getElapsedTime()

    // A negative elapsed time (clock moved back) also counts as elapsed
    internal fun isPacingTimeElapsed() = getElapsedTime().let { it < 0 || it >= adFrequencyMillis }

    internal fun startCountingPacingTime() {
        startPlayingTime = getCurrentTime()
    }

    companion object {
        internal var adFrequencyMillis: Long = 0
    }
}
