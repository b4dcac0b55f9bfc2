/*
 * Keeps one PacingTimer per placement for the life of the process, so repeated builds for the same
 * placement share one start time.
 */
package io.oblatec.internal.pacing

import io.oblatec.sdk.internal.data.domain.PlacementId

internal object PacingTimerCache {
    private val timersByPlacement = mutableMapOf<PlacementId, PacingTimer>()

    fun build(placementId: PlacementId): PacingTimer {
        if (!timersByPlacement.containsKey(placementId)) {
            timersByPlacement[placementId] = PacingTimer()
        }
        return timersByPlacement[placementId]!!
    }
}
