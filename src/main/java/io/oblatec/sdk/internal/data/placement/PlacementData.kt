/*
 * What an audio ad's view is built from: its position and offsets (dp), its size, progress bar
 * colour, action button and the host window's flags, plus the reward that a rewarded unit offers.
 */
package io.oblatec.sdk.internal.data.placement

import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit

internal open class PlacementData(
    val position: AdPosition,
    val x: Int,
    val y: Int,
    val size: Int,
    val progressBarColor: Int,
    val actionButtonType: AdUnit.ActionButtonType,
    val actionButtonDelayMillis: Float,
    val windowFlags: Int,
    val isBanner: Boolean,
)

internal class BannerData(
    position: AdPosition.BannerPosition, x: Int, y: Int, size: Int, progressBarColor: Int,
    actionButtonType: AdUnit.ActionButtonType, actionButtonDelayMillis: Float, windowFlags: Int, isBanner: Boolean,
) : PlacementData(position, x, y, size, progressBarColor, actionButtonType, actionButtonDelayMillis, windowFlags, isBanner)

/** rectXPx and rectYPx hold the icon's pixel spot from a rect placement, or -1 when there is none. */
internal class IconData(
    position: AdPosition.IconPosition, x: Int, y: Int, size: Int, progressBarColor: Int,
    actionButtonType: AdUnit.ActionButtonType, actionButtonDelayMillis: Float, windowFlags: Int,
    val actionButtonPosition: AdUnit.ActionButtonPosition,
    val actionButtonCountdownSeconds: Int?,
    isBanner: Boolean,
    val rectXPx: Int,
    val rectYPx: Int,
) : PlacementData(position, x, y, size, progressBarColor, actionButtonType, actionButtonDelayMillis, windowFlags, isBanner)

/**
 * The banner popup offers the end-level reward and the icon popup the in-level one. The popup's
 * offsets count only once a popup position has been set.
 */
internal class RewardedAdData(
    var popupType: AdUnit.PopUpType,
    var amount: Int = 1,
    var xOffset: Int = 0,
    var yOffset: Int = 0,
    var rewardedPopupPosition: AdPosition? = null,
) {
    val type: AdUnit.RewardType
        get() = if (popupType == AdUnit.PopUpType.BannerPopUp) AdUnit.RewardType.EndLevel else AdUnit.RewardType.InLevel

    val isPositionSet: Boolean get() = rewardedPopupPosition != null
}
