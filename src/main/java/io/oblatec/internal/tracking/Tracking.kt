/*
 * The SDK's own tracking: the events it reports, their parameters, and the manager that sends
 * them to the tracking server in the background.
 */
package io.oblatec.internal.tracking

import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.result.Err
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The parameters of one tracking call; a field left null is not sent. */
data class TrackingParameters(
    val eventId: Int? = null,
    val eventPayload: String? = null,
    val eventCode: Int? = null,
    val timestamp: Long? = null,
    val eventType: String? = null,
    val deviceVolumePercentage: Float? = null,
    val trackingEventPayload: String? = null,
    val headphoneState: Int? = null,
    val buttonPosition: String? = null,
    val buttonSize: String? = null,
    val isZeroVolumeAd: Int? = null,
    val rewardCallbackUrl: String? = null,
    val rewardAmount: Int? = null,
    val rewardType: String? = null,
    val timeToReward: Int? = null,
    val audibilityCode: Int? = null,
    val rewardStatus: String? = null,
)

/** One tracking call: where it goes and what it carries. */
data class TrackingEvent(val url: String?, val parameters: TrackingParameters)

enum class VastEvent(val value: String) {
    Impression("impression"),
    Start("start"),
    FirstQuartile("firstQuartile"),
    Midpoint("midpoint"),
    ThirdQuartile("thirdQuartile"),
    Complete("complete"),
}

enum class InternalEventType(val value: String) {
    INTERNAL_REWARD_GRANTED("internal_reward_granted"),
    INTERNAL_REWARD_REJECTED("internal_reward_rejected"),
    INTERNAL_HEADPHONES_CONNECTED("internal_headphones_connected"),
    INTERNAL_HEADPHONES_DISCONNECTED("internal_headphones_disconnected"),
    INTERNAL_AD_SHOW_BLOCKED("internal_ad_show_blocked"),
    INTERNAL_REWARDED_OFFER("internal_rewarded_offer"),
}

data class InternalTelemetryEvent(val internalEventType: InternalEventType, val code: Int)

/** Whether a reward stands, from the audibility code the player reported. */
internal object AudibilityMapper {
    /** Code 0 means the ad was audible; a non-zero code loses the reward only while audibility is enforced. */
    fun map(code: Int, isAudibilityEnforced: Boolean, isRewarded: Boolean): String = when {
        !isRewarded -> "rejected"
        code == 0 || !isAudibilityEnforced -> "granted"
        else -> "rejected"
    }
}

/** Sends the SDK's tracking events without holding up the caller; a failed call is logged. */
class EventTrackingManager internal constructor(
    private val trackInternalEventUseCase: TrackInternalEventUseCase,
    private val scope: CoroutineScope,
) {
    fun sendInternalTrackingEvent(event: TrackingEvent) {
        val url = event.url
        if (url.isNullOrEmpty()) {
            AppLog.d("No tracking URL - event ${event.parameters} not sent")
            return
        }
        scope.launch {
            val result = trackInternalEventUseCase(TrackInternalEventUseCase.Params(url, event.parameters, 0))
            if (result is Err) AppLog.w("Tracking event not sent: ${result.error.message}")
        }
    }
}
