/*
 * Decides whether the configured pause interval has passed since the last recorded pause. It uses
 * the monotonic elapsedRealtime clock, so wall-clock changes do not affect the result.
 */
package io.oblatec.internal.pacing

import android.os.SystemClock

import io.oblatec.internal.config.SdkInitializer

internal class PauseTimer(val oblatecSDKParameters: SdkInitializer) {
    var pauseTime: Long = 0
        private set

    fun isPauseIntervalExpired(): Boolean {
        val pauseIntervalMs = oblatecSDKParameters.configManager.globalConfig.adPauseIntervalMs
        val currentTime = SystemClock.elapsedRealtime()
        // The first check without a recorded pause starts the pause clock
        if (pauseTime == 0L) {
            pauseTime = SystemClock.elapsedRealtime()
        }
        // The comparison is strict, so exactly the interval does not count as expired yet.
        return (currentTime - pauseTime) > pauseIntervalMs
    }

    fun recordPauseTime() {
        pauseTime = SystemClock.elapsedRealtime()
    }

    fun reset() {
        pauseTime = 0
    }

}
