/*
 * Holds mutable placement settings for an audio ad: where the banner, the icon and the rewarded
 * popup sit, plus pixel offsets and an optional icon rectangle given as fractions. Every field has
 * a default, so an instance can be built with no arguments and filled in later.
 */
package io.oblatec.sdk.internal.data

import io.oblatec.internal.config.ConfigColorValue
import io.oblatec.internal.config.ConfigValue
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit

/**
 * The rewarded popup positions stay null until set. The four rect fractions start at zero and come
 * with the separate hasIconRectFractions flag, which defaults to false.
 */
internal data class AudioAdPositionData(
    var bannerPosition: AdPosition.BannerPosition = AdPosition.BannerPosition.BottomCenter,
    var iconPosition: AdPosition.IconPosition = AdPosition.IconPosition.BottomRight,
    var iconXOffset: Int = 10,
    var iconYOffset: Int = 10,
    var iconDraggable: Boolean = false,
    var rewardedBannerPopupPosition: AdPosition.BannerPosition? = null,
    var rewardedIconPopupPosition: AdPosition.IconPosition? = null,
    var rewardedPopupXOffset: Int = 0,
    var rewardedPopupYOffset: Int = 0,
    var iconActionButtonPosition: ConfigValue<AdUnit.ActionButtonPosition> = ConfigColorValue(null),
    var iconRectLeftFrac: Float = 0f,
    var iconRectBottomFrac: Float = 0f,
    var iconRectRightFrac: Float = 0f,
    var iconRectTopFrac: Float = 0f,
    var iconRectPositionOrdinal: Int = 0,
    var hasIconRectFractions: Boolean = false,
    // -1 while the icon rect pixel position is not set
    var iconRectXPx: Int = -1,
    var iconRectYPx: Int = -1
)
