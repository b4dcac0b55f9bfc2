/*
 * Hides how a banner view is built; the default makes a new DisplayBannerWrapper per call from the
 * activity and its constructor's banner style.
 */
package io.oblatec.internal.displaybanner

import android.app.Activity
import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.banner2.BannerAd

internal interface DisplayBannerViewFactory {
    fun create(activity: Activity): BannerAd

    class DefaultViewFactory(
        private val displayBannerConfig: BannerStyle
    ) : DisplayBannerViewFactory {
        override fun create(activity: Activity): BannerAd {
            return DisplayBannerWrapper(activity, displayBannerConfig)
        }
    }
}
