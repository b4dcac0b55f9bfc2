/*
 * The audio ad units that AdUnitFactory builds beside RewardedAudioIconAd: the plain icon and
 * banner units, and the rewarded banner unit, which builds its reward popup once playback is set
 * up, as the rewarded icon unit does.
 */
package io.oblatec.internal.pacing

import android.view.View
import io.oblatec.internal.config.SdkInitializer
import io.oblatec.internal.rewardpopup.BannerAdView
import io.oblatec.internal.rewardpopup.IconAdView
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

/**
 * Passes every argument unchanged to AdUnitBase. Apart from the view type, it differs from
 * PlainAudioBannerAd only in the placement type it reports.
 */
internal class PlainAudioIconAd(
    viewModel: AdViewModel, audioAd: AudioAd, adView: IconAdView, adListener: AdListener?, rootView: View, placementId: String,
    transactionId: String, eventTrackingManager: EventTrackingManager, oblatecSDKParameters: SdkInitializer, onPageLoaded: () -> Unit,
) : AdUnitBase<IconAdView>(
    viewModel, audioAd, adView, adListener, rootView, placementId, transactionId, eventTrackingManager, oblatecSDKParameters, onPageLoaded,
) {
    /**
     * This is a getter rather than a stored field. If AdUnitBase reads it while it is still being
     * constructed, it gets the enum constant and not a field this class has not yet set.
     */
    override val adUnitType: InternalPlacementType get() = InternalPlacementType.AudioIconAd
}

/**
 * The banner counterpart of PlainAudioIconAd. It adds no behaviour beyond the type it reports.
 */
internal class PlainAudioBannerAd(
    viewModel: AdViewModel, audioAd: AudioAd, adView: BannerAdView, adListener: AdListener?, rootView: View, placementId: String,
    transactionId: String, eventTrackingManager: EventTrackingManager, oblatecSDKParameters: SdkInitializer, onPageLoaded: () -> Unit,
) : AdUnitBase<BannerAdView>(
    viewModel, audioAd, adView, adListener, rootView, placementId, transactionId, eventTrackingManager, oblatecSDKParameters, onPageLoaded,
) {
    override val adUnitType: InternalPlacementType get() = InternalPlacementType.AudioBannerAd
}

/**
 * audioAd is also kept as a private property here, because play needs it after construction to
 * build the reward popup.
 */
internal class RewardedAudioBannerAd(
    viewModel: AdViewModel, private val audioAd: AudioAd, adView: BannerAdView, adListener: AdListener?, rootView: View,
    placementId: String, transactionId: String, eventTrackingManager: EventTrackingManager, oblatecSDKParameters: SdkInitializer,
    onPageLoaded: () -> Unit,
) : AdUnitBase<BannerAdView>(
    viewModel, audioAd, adView, adListener, rootView, placementId, transactionId, eventTrackingManager, oblatecSDKParameters, onPageLoaded,
) {
    override val adUnitType: InternalPlacementType get() = InternalPlacementType.RewardedAudioBannerAd

    /**
     * Extends the base play so the reward popup is built on each play call.
     */
    override fun play() {
        // super.play runs first, so playback is set up before the popup is built around it.
        super.play()
        // lowVolumePopup comes from AdUnitBase. It is built around this unit's banner view and its
        // audio ad.
        lowVolumePopup.buildView(adView, audioAd)
    }
}
