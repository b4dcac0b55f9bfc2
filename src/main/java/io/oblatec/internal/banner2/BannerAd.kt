/*
 * Contract for a display banner that hosts its own View, can be registered with an OMID session
 * and publishes its state changes as events.
 */
package io.oblatec.internal.banner2

import android.view.View
import io.oblatec.internal.displaybanner.DisplayBannerEvent
import io.oblatec.internal.omid.OmidAdSession
import io.oblatec.internal.omid.OmidAdTarget
import io.oblatec.internal.tracking2.Ad
import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import kotlinx.coroutines.flow.Flow

internal interface BannerAd : OmidAdTarget {

    val events: Flow<DisplayBannerEvent>

    val view: View

    override fun registerAdView(omSdk: OmidAdSession)

    override fun addFriendlyObstruction(omSdk: OmidAdSession)

    /**
     * The tracking data passed in goes with later click events.
     */
    fun showAd(ad: Ad, trackingData: DisplayBannerTrackingData)

    fun destroyAd()

    fun removeAd()
}
