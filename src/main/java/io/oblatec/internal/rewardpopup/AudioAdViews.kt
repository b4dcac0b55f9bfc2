/*
 * The two audio ad views: a 320x50 dp banner, and a square icon whose action button sits in the
 * corner that the placement names.
 */
package io.oblatec.internal.rewardpopup

import android.app.Activity
import android.view.Gravity
import android.widget.FrameLayout
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.placement.BannerData
import io.oblatec.sdk.internal.data.placement.IconData
import io.oblatec.sdk.internal.data.placement.RewardedAdData

internal class BannerAdView(activity: Activity, data: BannerData, rewardedData: RewardedAdData) :
    AdViewBase<BannerData>(activity, data, rewardedData) {
    /**
     * The banner is always 320x50 dp, whatever BannerData holds.
     */
    override val widthDp: Int get() = 320
    override val heightDp: Int get() = 50
}

internal class IconAdView(activity: Activity, data: IconData, rewardedData: RewardedAdData) :
    AdViewBase<IconData>(activity, data, rewardedData) {
    /**
     * The icon is square, with a side of placementData.size dp.
     */
    override val widthDp: Int get() = placementData.size
    override val heightDp: Int get() = placementData.size

    init {
        // This runs after the AdViewBase init has attached actionButton with FrameLayout params,
        // so the cast in setActionButtonPosition finds them.
        setActionButtonPosition(data.actionButtonPosition)
    }

    fun setActionButtonPosition(position: AdUnit.ActionButtonPosition) {
        // Only TopLeft puts the button on the left. Any other value puts it on the right, and it
        // always stays at the top.
        val side = if (position == AdUnit.ActionButtonPosition.TopLeft) Gravity.LEFT else Gravity.RIGHT
        // Assigning layoutParams again makes the button request a new layout, so a later call
        // moves it on screen.
        actionButton.layoutParams = (actionButton.layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.TOP or side }
    }
}
