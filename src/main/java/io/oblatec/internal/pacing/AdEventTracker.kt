/*
 * Turns ad playback events into internal tracking requests sent to one tracking URL. Both track
 * overloads choose which fields to fill by event kind. They read current values from the audio ad,
 * the view model, the ad view and the supplier functions. The resulting TrackingParameters goes to
 * sendTrackingEvent, which pairs it with internalTrackUrl for the EventTrackingManager. Every
 * event carries the event type, the device volume percentage and the ad's tracking payload.
 */
package io.oblatec.internal.pacing

import io.oblatec.internal.rewardpopup.AdViewBase
import io.oblatec.internal.tracking.AudibilityMapper
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.internal.tracking.InternalEventType
import io.oblatec.internal.tracking.InternalTelemetryEvent
import io.oblatec.internal.tracking.TrackingEvent
import io.oblatec.internal.tracking.TrackingParameters
import io.oblatec.internal.tracking.VastEvent
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.ad.AudioAd

/**
 * All fields are fixed at construction, but the function fields are called at send time, so
 * values such as icon size or reward type are read fresh for each event.
 */
internal class AdEventTracker(
    @JvmField val eventTrackingManager: EventTrackingManager,
    @JvmField val internalTrackUrl: String,
    @JvmField val audioAd: AudioAd,
    @JvmField val viewModel: AdViewModel,
    @JvmField val adView: AdViewBase<*>,
    @JvmField val iconSize: () -> Int,
    @JvmField val actionButtonPosition: () -> String,
    @JvmField val rewardType: () -> AdUnit.RewardType,
    @JvmField val isRewarded: () -> Boolean,
    @JvmField val isRewardEnabled: () -> Boolean,
) {
    /**
     * All tracking passes through here, and the URL is always internalTrackUrl, so only the
     * parameters differ between events.
     */
    fun sendTrackingEvent(trackingParameters: TrackingParameters) {
        eventTrackingManager.sendInternalTrackingEvent(
            TrackingEvent(
                url = internalTrackUrl,
                parameters = trackingParameters,
            )
        )
    }

    /**
     * Only Impression adds button position, button size, headphone state and a zero-volume flag;
     * every other VAST event sends just the three common fields.
     */
    fun track(vastEvent: VastEvent) {
        when (vastEvent) {
            VastEvent.Impression -> {
                // An icon size of 0 falls back to the fixed label 320X50; any other size is used
                // for both sides, so 48 gives 48X48. The supplier is called again for each use.
                val buttonSize = if (iconSize() == 0) "320X50" else "${iconSize()}X${iconSize()}"
                // The isZeroVolumeAd boolean is sent as 1 or 0, and headphone state as its int
                // value.
                sendTrackingEvent(
                    trackingParameters = TrackingParameters(
                        eventType = vastEvent.value,
                        deviceVolumePercentage = audioAd.getDeviceVolumePercent(),
                        trackingEventPayload = viewModel.adInfo.trackingEventPayload,
                        headphoneState = audioAd.oblatecAudioManager.headphoneStatus.intValue,
                        buttonPosition = actionButtonPosition(),
                        buttonSize = buttonSize,
                        isZeroVolumeAd = if (audioAd.isZeroVolumeAd) 1 else 0,
                    )
                )
            }

            else -> {
                sendTrackingEvent(
                    trackingParameters = TrackingParameters(
                        eventType = vastEvent.value,
                        deviceVolumePercentage = audioAd.getDeviceVolumePercent(),
                        trackingEventPayload = viewModel.adInfo.trackingEventPayload
                    )
                )
            }
        }
    }

    /**
     * The telemetry code is sent as audibilityCode in every branch. All but the headphone branch
     * also send a rewardStatus from AudibilityMapper.map, built from that code, whether audibility
     * is currently enforced, and a reward flag.
     */
    fun track(internalTelemetryEvent: InternalTelemetryEvent) {
        val eventType = internalTelemetryEvent.internalEventType
        val code = internalTelemetryEvent.code
        when (eventType) {
            // Grant events use the granted callback URL and pass isRewarded() to the mapper.
            // Reward amount and type come from the ad view's rewarded data, while timeToReward is
            // derived from the rewardType supplier.
            InternalEventType.INTERNAL_REWARD_GRANTED -> {
                sendTrackingEvent(
                    trackingParameters = TrackingParameters(
                        eventType = eventType.value,
                        deviceVolumePercentage = audioAd.getDeviceVolumePercent(),
                        rewardCallbackUrl = viewModel.adInfo.rewardGrantedCallbackUrl,
                        rewardAmount = adView.rewardedData.amount,
                        rewardType = adView.rewardedData.type.value,
                        timeToReward = viewModel.getTimeToRewardInSeconds(rewardType()),
                        trackingEventPayload = viewModel.adInfo.trackingEventPayload,
                        audibilityCode = code,
                        rewardStatus = AudibilityMapper.map(
                            code,
                            audioAd.isAudibilityCurrentlyEnforced,
                            isRewarded()
                        )
                    )
                )
            }

            // Follows the grant branch but uses the rejected callback URL and passes
            // isRewardEnabled() instead of isRewarded().
            InternalEventType.INTERNAL_REWARD_REJECTED -> {
                sendTrackingEvent(
                    trackingParameters = TrackingParameters(
                        eventType = eventType.value,
                        deviceVolumePercentage = audioAd.getDeviceVolumePercent(),
                        rewardCallbackUrl = viewModel.adInfo.rewardRejectedCallbackUrl,
                        rewardAmount = adView.rewardedData.amount,
                        rewardType = adView.rewardedData.type.value,
                        timeToReward = viewModel.getTimeToRewardInSeconds(rewardType()),
                        trackingEventPayload = viewModel.adInfo.trackingEventPayload,
                        audibilityCode = code,
                        rewardStatus = AudibilityMapper.map(
                            code,
                            audioAd.isAudibilityCurrentlyEnforced,
                            isRewardEnabled()
                        )
                    )
                )
            }

            // Connect and disconnect share this branch, which sends the code but no reward status.
            InternalEventType.INTERNAL_HEADPHONES_CONNECTED,
            InternalEventType.INTERNAL_HEADPHONES_DISCONNECTED -> {
                sendTrackingEvent(
                    trackingParameters = TrackingParameters(
                        eventType = eventType.value,
                        deviceVolumePercentage = audioAd.getDeviceVolumePercent(),
                        trackingEventPayload = viewModel.adInfo.trackingEventPayload,
                        audibilityCode = code
                    )
                )
            }

            else -> {
                // Any other internal event gets the common fields, the code and a reward status
                // mapped with isRewardEnabled().
                sendTrackingEvent(
                    trackingParameters = TrackingParameters(
                        eventType = eventType.value,
                        deviceVolumePercentage = audioAd.getDeviceVolumePercent(),
                        trackingEventPayload = viewModel.adInfo.trackingEventPayload,
                        audibilityCode = code,
                        rewardStatus = AudibilityMapper.map(
                            code,
                            audioAd.isAudibilityCurrentlyEnforced,
                            isRewardEnabled()
                        )
                    )
                )
            }
        }
    }
}
