package io.oblatec.sdk

import io.oblatec.sdk.callbackData.ImpressionData

/** The app's callbacks for audio ads, set through OblatecAdManager.setAudioListener. */
interface AdListener {
    fun onShow(placementID: String) {}
    fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, description: String?) {}
    fun onClose(placementID: String, adResultData: AdUnit.CloseReason) {}
    fun onClick(placementID: String) {}
    fun onImpression(placementID: String, data: ImpressionData) {}
    fun onMute(placementID: String, isEnabled: Boolean) {}
    fun onPause(placementID: String, pauseReason: AdUnit.StateChangeReason) {}
    fun onResume(placementID: String, resumeReason: AdUnit.StateChangeReason) {}
    fun onReward(placementID: String, value: Float) {}
    fun onRewardedPopupAppear(placementID: String) {}
    fun onRewardedPopupClosed(placementID: String, closeReason: AdUnit.CloseReason) {}
    fun onIconPositionChange(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {}
}

/** The SDK-side listener an audio unit reports to; it forwards to the app's AdListener. */
interface AudioListener : AdListener
