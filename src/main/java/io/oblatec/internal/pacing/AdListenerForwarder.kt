/*
 * Sits between the ad unit and the app's listener. Each audio callback is logged and then passed
 * to whatever AdListener the provider returns at call time, so a listener set or cleared later is
 * picked up, and a null listener drops the event. Impression data gets the current custom tag
 * copied in before it is forwarded. Close also runs a caller-supplied action after the app has
 * been told.
 */
package io.oblatec.internal.pacing

import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.AudioListener
import io.oblatec.sdk.callbackData.ImpressionData

/**
 * The listener provider is called again in every callback instead of being captured once. The tag
 * provider is read only for impressions.
 */
internal class AdListenerForwarder(
    private val adListenerProvider: () -> AdListener?,
    private val customTagProvider: () -> String?,
    private val onCloseAction: () -> Unit
) : AudioListener {
    override fun onClick(placementID: String) {
        AppLog.d("onClick placementID: $placementID")
        adListenerProvider.invoke()?.onClick(placementID)
    }

    override fun onClose(placementID: String, adResultData: AdUnit.CloseReason) {
        AppLog.d("onClose adResultData: $adResultData")
        adListenerProvider.invoke()?.onClose(placementID, adResultData)
        // This runs after the app listener has seen the close, and it still runs when the provider
        // returns null.
        onCloseAction.invoke()
    }

    override fun onIconPositionChange(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        AppLog.d("onIconPositionChange placementID: $placementID, position: $iconPosition, x: $xOffset, y: $yOffset")
        adListenerProvider.invoke()?.onIconPositionChange(placementID, iconPosition, xOffset, yOffset)
    }

    override fun onImpression(placementID: String, data: ImpressionData) {
        // copy builds a new ImpressionData with only customTag replaced, so a null tag from the
        // provider overwrites any tag already in data.
        val customImpressionData = data.copy(customTag = customTagProvider.invoke())
        AppLog.d("onImpression placementID: $placementID, data: $customImpressionData")
        adListenerProvider.invoke()?.onImpression(placementID, customImpressionData)
    }

    override fun onMute(placementID: String, isEnabled: Boolean) {
        AppLog.d("onMute placementID: $placementID, isEnabled: $isEnabled")
        adListenerProvider.invoke()?.onMute(placementID, isEnabled)
    }

    override fun onPause(placementID: String, pauseReason: AdUnit.StateChangeReason) {
        AppLog.d("onPause placementID: $placementID, pauseReason: $pauseReason")
        adListenerProvider.invoke()?.onPause(placementID, pauseReason)
    }

    override fun onResume(placementID: String, resumeReason: AdUnit.StateChangeReason) {
        AppLog.d("onResume placementID: $placementID, resumeReason: $resumeReason")
        adListenerProvider.invoke()?.onResume(placementID, resumeReason)
    }

    override fun onReward(placementID: String, value: Float) {
        AppLog.d("onReward placementID: $placementID, value: $value")
        adListenerProvider.invoke()?.onReward(placementID, value)
    }

    override fun onRewardedPopupAppear(placementID: String) {
        AppLog.d("onRewardedPopupAppear placementID: $placementID")
        adListenerProvider.invoke()?.onRewardedPopupAppear(placementID)
    }

    override fun onRewardedPopupClosed(placementID: String, closeReason: AdUnit.CloseReason) {
        AppLog.d("onRewardedPopupClosed placementID: $placementID, closeReason: $closeReason")
        adListenerProvider.invoke()?.onRewardedPopupClosed(placementID, closeReason)
    }

    override fun onShow(placementID: String) {
        AppLog.d("onShow")
        adListenerProvider.invoke()?.onShow(placementID)
    }

    override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, description: String?) {
        // Failures are logged at warning level; every other callback logs at debug level.
        AppLog.w("onShowFailed placementID: $placementID, reason: $reason, description: $description")
        adListenerProvider.invoke()?.onShowFailed(placementID, reason, description)
    }
}
