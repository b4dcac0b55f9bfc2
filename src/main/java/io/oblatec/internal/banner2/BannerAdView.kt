/*
 * WebView that renders HTML banner ads and reports their state through a one-slot shared event
 * flow. showAd loads the markup while the view is transparent. BannerWebViewClient then calls back
 * into onLoaded, onError or onAdClicked as this view's listener. onLoaded reveals the page and
 * emits AdShown, but only for the first load after showAd and only if no error was recorded.
 * removeAd and destroyAd undo that state, and the WebView teardown and lifecycle calls are posted
 * to the main thread.
 */
package io.oblatec.internal.banner2

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import io.oblatec.internal.displaybanner.DisplayBannerEvent
import io.oblatec.internal.omid.OmidAdSession
import io.oblatec.internal.rewardpopup.BaseWebView
import io.oblatec.internal.rewardpopup.ClickDispatcher
import io.oblatec.internal.tracking2.Ad
import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import io.oblatec.internal.tracking2.HtmlAdContent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@SuppressLint("ViewConstructor")
internal class BannerAdView(
    context: Context,
    private val mainThreadHandler: MainThreadPoster = MainThreadPoster.HandlerPoster(),
    private val errorConfig: ErrorConfig = ErrorConfig(),
    private val bannerWebViewClient: BannerWebViewClient = BannerWebViewClient(),
    webViewSettings: WebViewSettings = WebViewSettings.Default()
) : BaseWebView(context), BannerAd, BannerListener {

    /**
     * With a buffer of one, tryEmit never suspends. When a collector has not yet taken the
     * buffered event, further events are dropped.
     */
    private val eventBus = MutableSharedFlow<DisplayBannerEvent>(extraBufferCapacity = 1)

    override val events = eventBus.asSharedFlow()

    override val view: View get() = this

    // Code of the first reported error; 0 means no error so far
    private val errorCount = AtomicInteger(0)
    private val destroyed = AtomicBoolean(false)
    private val adShown = AtomicBoolean(false)
    private val loadNotified = AtomicBoolean(false)

    private val clickDispatcher = ClickDispatcher()
    /**
     * Set by showAd and cleared by removeAd and destroyAd. Clicks that arrive while it is null
     * emit nothing.
     */
    private val clickData = AtomicReference<DisplayBannerTrackingData?>(null)
    private val currentClickData: DisplayBannerTrackingData? get() = clickData.get()

    init {
        webViewSettings.configure(this)
        bindWebViewClient()
        // The view stays invisible until onLoaded confirms a successful load.
        alpha = 0f
    }

    private fun bindWebViewClient() {
        bannerWebViewClient.setListener(this)
        webViewClient = bannerWebViewClient
    }

    /**
     * Click data is cleared at once on the caller's thread. destroyed is set only when the posted
     * block runs, so a removeAd call before that still resets the view.
     */
    override fun destroyAd() {
        clearClickData()
        mainThreadHandler.post {
            destroyed.set(true)
            removeAllViews()
            clearHistory()
            clearCache(true)
            destroy()
        }
    }

    override fun onAdClicked(url: String) {
        clickDispatcher.invoke {
            currentClickData?.let { clickData ->
                eventBus.tryEmit(DisplayBannerEvent.ViewClicked(url, clickData))
            }
        }
    }

    override fun onClick() {
        super.performClick()
    }

    /**
     * Every error blanks the view, but only the first non-zero code is emitted. For example, if
     * the mapped code is 8013, errorCount becomes 8013 and one ViewError is sent. A later error
     * only blanks the view again, until removeAd sets the count back to 0.
     */
    override fun onError(errorCode: Int, description: String, failingUrl: String) {
        val adError = errorConfig.webViewToAdError(errorCode)
        resetView()

        val lastErrorCode = errorCount.get()
        if (lastErrorCode == 0 && adError.code != 0) {
            errorCount.set(adError.code)
            eventBus.tryEmit(DisplayBannerEvent.ViewError(this, adError.code))
        }
    }

    override fun onLoaded() {
        // adShown is false after resetView, so the empty page that resetView loads cannot trigger
        // AdShown.
        if (errorCount.get() == 0 && adShown.get() && !loadNotified.getAndSet(true)) {
            alpha = 1f
            eventBus.tryEmit(DisplayBannerEvent.AdShown(this))
        }
    }

    /**
     * onPause and onResume are always forwarded to the base class on the main thread.
     */
    override fun onPause() {
        mainThreadHandler.post {
            super.onPause()
        }
    }

    override fun onResume() {
        mainThreadHandler.post {
            super.onResume()
        }
    }

    override fun registerAdView(omSdk: OmidAdSession) {
        omSdk.registerAdView(this)
    }

    override fun addFriendlyObstruction(omSdk: OmidAdSession) = Unit

    override fun removeAd() {
        // After destroy this does nothing. Otherwise, clearing the error code lets the next ad
        // report its own first error.
        if (!destroyed.get()) {
            errorCount.set(0)
            clearClickData()
            resetView()
        }
    }

    override fun showAd(ad: Ad, trackingData: DisplayBannerTrackingData) {
        // Tracking data and the load flag are reset before loading, so the new page's finish is
        // reported once.
        clickData.set(trackingData)
        loadNotified.set(false)
        alpha = 0f

        when (ad) {
            is HtmlAdContent -> {
                // This clears the client's flags so the new page's finish and first error are
                // passed on again. For any other Ad type nothing loads, and only the click data
                // changes.
                bannerWebViewClient.resetState()
                adShown.set(true)
                loadHtml(ad.data)

            }
        }
    }

    private fun resetView() {
        adShown.set(false)
        loadNotified.set(false)
        alpha = 0f
        // An empty document replaces the ad, and history is cleared so no earlier page can be
        // returned to.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        clearHistory()
    }

    private fun clearClickData() = clickData.set(null)

    private fun loadHtml(html: String) = loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
}
