/*
 * A rewarded audio ad unit with an icon view that passes its constructor arguments straight to
 * AdUnitBase, which holds the shared lifecycle. On top of that it reports its own placement type,
 * reads the reward type from the view, and builds the low-volume popup once playback has started.
 */
package io.oblatec.internal.pacing

import android.view.View
import io.oblatec.internal.config.SdkInitializer
import io.oblatec.internal.rewardpopup.IconAdView
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

internal class RewardedAudioIconAd(
  private val viewModel: AdViewModel,
  private val audioAd: AudioAd,
  adView: IconAdView,
  adListener: AdListener?,
  rootView: View,
  placementId: String,
  transactionId: String,
  private val eventTrackingManager: EventTrackingManager,
  oblatecSDKParameters: SdkInitializer,
  onPageLoaded: () -> Unit,
) :
  AdUnitBase<IconAdView>(
    viewModel,
    audioAd,
    adView,
    adListener,
    rootView,
    placementId,
    transactionId,
    eventTrackingManager,
    oblatecSDKParameters,
    onPageLoaded,
  ) {

  override val adUnitType: InternalPlacementType
    get() = InternalPlacementType.RewardedAudioIconAd

  override fun play() {
    super.play()
    // Runs after super.play() so the popup is built only after the base playback setup has
    // finished, using the base adView and the same audioAd.
    lowVolumePopup.buildView(adView, audioAd)
  }

  /**
   * Read from the view's rewarded data on each access rather than stored, so it follows whatever
   * that data holds at the time.
   */
  override val rewardType: AdUnit.RewardType
    get() = adView.rewardedData.type
}
