/*
 * Builds the concrete ad unit for a placement in two steps. It first picks a view, icon or banner,
 * by placement type, then casts that view back and wraps it in the matching ad-unit class with the
 * view model, audio ad, listener, tracking manager and SDK parameters. The two when blocks must
 * stay in step: each type must get the view kind its second branch casts to, or the cast throws.
 * Both plain types are also registered with AdPlaybackStateManager. buildExoPlayer separately
 * makes a player bound to the main looper.
 */
package io.oblatec.internal.pacing

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View

import io.oblatec.internal.audioplayer.AdIconPositioner
import io.oblatec.internal.audioplayer.AudioAdColorController
import io.oblatec.internal.config.PlacementConfigProvider
import io.oblatec.internal.config.SdkInitializer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.DefaultRenderersFactory
import io.oblatec.internal.rewardpopup.AdViewBase
import io.oblatec.internal.rewardpopup.BannerAdView
import io.oblatec.internal.rewardpopup.IconAdView
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.AudioListener
import io.oblatec.sdk.internal.ad.AdPlaybackStateManager
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.domain.PlacementId
import io.oblatec.sdk.internal.data.placement.RewardedAdData

internal class AdUnitFactory(
    private val eventTrackingManager: EventTrackingManager,
    private val oblatecSDKParameters: SdkInitializer,
    private val context: Context
) {
    /**
     * Using the application context keeps the player from holding an Activity. Decoder fallback
     * lets it try a lower-priority decoder when the preferred one fails to initialize.
     */
    internal fun buildExoPlayer(): ExoPlayer {
        val renderersFactory = DefaultRenderersFactory(context.applicationContext)
        renderersFactory.setEnableDecoderFallback(true)
        return ExoPlayer.Builder(context.applicationContext, renderersFactory).setLooper(Looper.getMainLooper())
            .build()
    }

    fun create(
        placementId: PlacementId,
        adRequestType: InternalPlacementType,
        audioListener: AudioListener,
        oblatecViewModel: AdViewModel,
        activity: Activity,
        audioAd: AudioAd,
        positionManager: AdIconPositioner,
        visualizationManager: AudioAdColorController,
        sizeIcon: Int,
        actionButtonType: AdUnit.ActionButtonType,
        actionButtonDelayMillis: Float,
        actionButtonCountdownSeconds: Int?,
        rewardedData: RewardedAdData,
        onPageLoadedFunc: () -> Unit
    ): AdUnitBase<*> {
        // This is declared nullable, and every branch below asserts it with !!, so a null root
        // view ends in a NullPointerException.
        val adUnitParentView: View? = activity.window.decorView.rootView
        // The config is looked up once here, and only its transactionId is used, passed to
        // whichever ad unit is built.
        val placementConfig = PlacementConfigProvider.getPlacementConfig(placementId)
        // Both branches take the progress bar colour from the visualization data. The when has no
        // else branch, so it must cover every placement type, and a new type needs its own view
        // here before this compiles.
        val adView: AdViewBase<*> = when (adRequestType) {
            InternalPlacementType.RewardedAudioIconAd, InternalPlacementType.AudioIconAd -> {
                positionManager.createIconView(
                    activity,
                    sizeIcon,
                    visualizationManager.visualizationData.progressBarColor.value!!,
                    actionButtonType,
                    actionButtonDelayMillis,
                    rewardedData,
                    actionButtonCountdownSeconds
                )

            }

            InternalPlacementType.RewardedAudioBannerAd, InternalPlacementType.AudioBannerAd -> {
                // Unlike the icon view, the banner view also receives the activity's window flags.
                positionManager.createBannerView(
                    activity,
                    visualizationManager.visualizationData.progressBarColor.value!!,
                    actionButtonType,
                    actionButtonDelayMillis,
                    activity.window.attributes.flags,
                    rewardedData
                )
            }
        }
        return when (adRequestType) {
            InternalPlacementType.RewardedAudioIconAd -> {
                // This cast succeeds because the first when gives this type an icon view; changing
                // that mapping would throw ClassCastException here.
                val iconView = adView as IconAdView
                RewardedAudioIconAd(
                    oblatecViewModel,
                    audioAd,
                    iconView,
                    audioListener,
                    adUnitParentView!!,
                    placementId.value,
                    placementConfig.transactionId,
                    eventTrackingManager,
                    oblatecSDKParameters,
                    onPageLoadedFunc
                )
            }

            InternalPlacementType.AudioIconAd -> {
                val iconView = adView as IconAdView

                // The plain icon and banner units are registered with AdPlaybackStateManager right
                // after construction; the rewarded units are not.
                PlainAudioIconAd(
                    oblatecViewModel,
                    audioAd,
                    iconView,
                    audioListener,
                    adUnitParentView!!,
                    placementId.value,
                    placementConfig.transactionId,
                    eventTrackingManager,
                    oblatecSDKParameters,
                    onPageLoadedFunc

                ).also { adUnit ->
                    AdPlaybackStateManager.setPlainAdUnit(adUnit)
                }
            }

            InternalPlacementType.AudioBannerAd -> {
                val bannerView = adView as BannerAdView

                PlainAudioBannerAd(
                    oblatecViewModel,
                    audioAd,
                    bannerView,
                    audioListener,
                    adUnitParentView!!,
                    placementId.value,
                    placementConfig.transactionId,
                    eventTrackingManager,
                    oblatecSDKParameters,
                    onPageLoadedFunc

                ).also { adUnit ->
                    AdPlaybackStateManager.setPlainAdUnit(adUnit)
                }
            }

            InternalPlacementType.RewardedAudioBannerAd -> {
                val bannerView = adView as BannerAdView
                // Rewarded banner placements produce a RewardedAudioBannerAd built from the banner view, and
                // it is not registered with AdPlaybackStateManager.
                RewardedAudioBannerAd(
                    oblatecViewModel,
                    audioAd,
                    bannerView,
                    audioListener,
                    adUnitParentView!!,
                    placementId.value,
                    placementConfig.transactionId,
                    eventTrackingManager,
                    oblatecSDKParameters,
                    onPageLoadedFunc

                )
            }
        }
    }
}
