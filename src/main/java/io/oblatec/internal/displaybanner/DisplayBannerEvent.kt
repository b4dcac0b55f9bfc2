/*
 * Sealed events a display banner view reports: error with integer code, ad shown, or click
 * carrying optional URL and tracking data.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.banner2.BannerAd
import io.oblatec.internal.tracking2.DisplayBannerTrackingData

internal sealed class DisplayBannerEvent {
    data class ViewError(val webView: BannerAd, val errorCode: Int) : DisplayBannerEvent()
    data class AdShown(val webView: BannerAd) : DisplayBannerEvent()
    data class ViewClicked(
        val url: String?,
        val trackingData: DisplayBannerTrackingData? = null
    ) : DisplayBannerEvent()
}
