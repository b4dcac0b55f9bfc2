/*
 * Maps a player error code to the ad unit's close reason; any unmatched code becomes Other.
 */
package io.oblatec.internal.countdown

import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.rewardpopup.AdViewBase
import io.oblatec.sdk.AdUnit

internal object CloseReasonMapper {
    fun map(error: PlayerErrorData): AdUnit.CloseReason = when (error.errorCode) {
        AdUnit.AD_REMOVED_BY_DEV -> AdUnit.CloseReason.AdRemovedByDev
        AdUnit.AD_EXPIRED -> AdUnit.CloseReason.AdExpired
        AdViewBase.USER_CLOSE -> AdUnit.CloseReason.UserClose
        AdUnit.ACTIVITY_CHANGED -> AdUnit.CloseReason.AndroidActivityChanged
        else -> AdUnit.CloseReason.Other
    }
}
