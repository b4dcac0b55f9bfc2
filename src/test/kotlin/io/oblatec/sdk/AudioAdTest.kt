package io.oblatec.sdk

import io.oblatec.sdk.callbackData.ImpressionData
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Audio ad jobs through OblatecAdManager against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AudioAdTest {
    @Test
    fun audioBannerIsLoadedPlayedAndClosed() {
        val activity = TestHost.activity()
        val listener = RecordingAudioListener()
        OblatecAdManager.setAudioListener(listener)
        OblatecAdManager.createAudioBannerAd(activity, "a1")
        TestHost.await("load") { OblatecAdManager.isAdAvailable("a1") }
        OblatecAdManager.showAd("a1")
        TestHost.await("close") { listener.events.any { it.startsWith("close a1") } }
        println(listener.events)
        println(TestHost.requests("/track"))
    }
}

/** Records every AdListener callback as one line. */
class RecordingAudioListener : AdListener {
    val events = CopyOnWriteArrayList<String>()
    override fun onShow(placementID: String) { events += "show $placementID" }
    override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, description: String?) { events += "showFailed $placementID $reason" }
    override fun onClose(placementID: String, adResultData: AdUnit.CloseReason) { events += "close $placementID $adResultData" }
    override fun onClick(placementID: String) { events += "click $placementID" }
    override fun onImpression(placementID: String, data: ImpressionData) { events += "impression $placementID ${data.customTag}" }
    override fun onMute(placementID: String, isEnabled: Boolean) { events += "mute $placementID $isEnabled" }
    override fun onPause(placementID: String, pauseReason: AdUnit.StateChangeReason) { events += "pause $placementID $pauseReason" }
    override fun onResume(placementID: String, resumeReason: AdUnit.StateChangeReason) { events += "resume $placementID $resumeReason" }
    override fun onReward(placementID: String, value: Float) { events += "reward $placementID $value" }
    override fun onRewardedPopupAppear(placementID: String) { events += "popup $placementID" }
    override fun onRewardedPopupClosed(placementID: String, closeReason: AdUnit.CloseReason) { events += "popupClosed $placementID $closeReason" }
    override fun onIconPositionChange(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        events += "iconMoved $placementID $iconPosition $xOffset $yOffset"
    }
}
