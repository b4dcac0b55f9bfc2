/*
 * Maps a player error code to the ad unit's close reason; any unmatched code becomes Other.
 */
package io.oblatec.internal.countdown

import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.sdk.AdUnit

internal object CloseReasonMapper {
    fun map(error: PlayerErrorData): AdUnit.CloseReason = when (error.errorCode) {
        8010 -> AdUnit.CloseReason.AdRemovedByDev
        8011 -> AdUnit.CloseReason.AdExpired
        8012 -> AdUnit.CloseReason.UserClose
        8013 -> AdUnit.CloseReason.AndroidActivityChanged
        else -> AdUnit.CloseReason.Other
    }
}
