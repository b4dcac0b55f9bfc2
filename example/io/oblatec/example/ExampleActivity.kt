/*
 * Wires an app screen to the ad manager. Both listeners are set first; then the banner's view
 * becomes the content, the banner is loaded and the audio unit is created. The display listener
 * drives the banner: each onLoad shows that placement and each onImpression removes it, while its
 * other callbacks and every audio callback only print. The audio ad is shown only when
 * showAudioWhenReady finds it available. All output goes through one print helper, keyed by the
 * placement ids in the companion.
 */
package io.oblatec.example

import android.app.Activity
import android.os.Bundle
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecAdManager
import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.displaybanner.listener.DisplayCloseReason
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.displaybanner.listener.ShowFailReason

/** An app's screen: a display banner that is shown once loaded and taken down after its impression, and an audio ad. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OblatecAdManager.setDisplayListener(object : DisplayListener {
            // The placement is shown from inside its own load callback, so the banner appears as
            // soon as it has loaded, with no further call from the app.
            override fun onLoad(placementID: String, adData: AdData) = print("onLoad", placementID).also { OblatecAdManager.showAd(placementID) }
            override fun onLoadFailed(placementID: String, failReason: LoadFailReason) = print("onLoadFailed", placementID, failReason)
            override fun onShow(placementID: String) = print("onShow", placementID)
            override fun onShowFailed(placementID: String, failReason: ShowFailReason) = print("onShowFailed", placementID, failReason)
            override fun onClick(placementID: String) = print("onClick", placementID)
            // Removing the placement right after its impression means each successful load is
            // shown once.
            override fun onImpression(placementID: String, data: ImpressionData) = print("onImpression", placementID).also { OblatecAdManager.removeAd(placementID) }
            override fun onClose(placementID: String, closeReason: DisplayCloseReason) = print("onClose", placementID, closeReason)
        })
        OblatecAdManager.setAudioListener(object : AdListener {
            override fun onShow(placementID: String) = print("audio onShow", placementID)
            override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, description: String?) = print("audio onShowFailed", placementID, reason)
            override fun onClose(placementID: String, adResultData: AdUnit.CloseReason) = print("audio onClose", placementID, adResultData)
            override fun onClick(placementID: String) = print("audio onClick", placementID)
            override fun onImpression(placementID: String, data: ImpressionData) = print("audio onImpression", placementID)
        })
        // The view made for BANNER fills the whole screen, and the load is asked for on that same
        // placement id.
        setContentView(OblatecAdManager.createDisplayBannerAd(this, BANNER))
        OblatecAdManager.loadAd(BANNER)
        // The audio unit is only created here; showing it is left to showAudioWhenReady.
        OblatecAdManager.createAudioBannerAd(this, AUDIO)
    }

    /** Shows the audio ad once it is cached. */
    fun showAudioWhenReady() {
        // Does nothing while the ad is not available, so it can be called repeatedly;
        // ExampleHostRun calls it on every pass of its loop.
        if (OblatecAdManager.isAdAvailable(AUDIO)) OblatecAdManager.showAd(AUDIO)
    }

    /**
     * A non-null detail is appended after one space; e.g. print("onShow", "banner-1") gives
     * "example: onShow banner-1", and adding a close reason appends " " and the reason.
     */
    private fun print(callback: String, placementID: String, detail: Any? = null) =
        println("example: $callback $placementID" + (detail?.let { " $it" } ?: ""))

    companion object {
        const val BANNER = "banner-1"
        const val AUDIO = "audio-1"
    }
}
