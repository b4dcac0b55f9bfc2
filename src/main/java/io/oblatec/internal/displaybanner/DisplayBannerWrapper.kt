/*
 * Wraps a banner delegate's view in a transparent, left-to-right frame that centers the banner at
 * its configured dp size and overlays a square ad mark, then forwards the BannerAd calls to the
 * delegate. Construction adds both children, offsets the mark and hides them. showAd makes them
 * visible before passing the ad on, removeAd reverses that, and destroyAd also drops the children.
 * Delegate events reach the event handler only while some consumer collects the flow, and ad
 * measurement registers the whole frame with mark and banner as friendly obstructions.
 */
package io.oblatec.internal.displaybanner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.oblatec.internal.admark.AdMarkView
import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.banner2.BannerAd
import io.oblatec.internal.banner2.BannerAdView
import io.oblatec.internal.countdown.DensityUtils
import io.oblatec.internal.omid.OmidAdSession
import io.oblatec.internal.tracking2.Ad
import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

internal class DisplayBannerWrapper
    @JvmOverloads
    constructor(
        context: Context,
        private val config: BannerStyle,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        private val delegate: BannerAd = BannerAdView(context),
        private val adMarkView: AdMarkView = AdMarkView(context),
        private val eventHandler: EventHandler = AdMarkVisibilityHandler(adMarkView),
    ) : FrameLayout(context, attrs, defStyleAttr),
        BannerAd {
        override val view: View
            get() = this
        private val webView = delegate.view

        // Computed on first use, which happens inside init, and reused by every later pixel
        // conversion.
        private val densityPixelsToPixelScale: Float by lazy {
            DensityUtils.getDeviceDensityPixelScale(context)
        }

        // Banner size in pixels from the configured dp width and height, centered so the mark
        // translations below can be measured from the banner's center.
        private val webViewParams: LayoutParams by lazy {
            val density = densityPixelsToPixelScale
            val webViewSize = config.bannerWidthDp
            val markWidth = DensityUtils.densityPixelsToPixels(density, webViewSize)
            val markHeight = DensityUtils.densityPixelsToPixels(density, config.bannerHeightDp)
            LayoutParams(markWidth, markHeight, Gravity.CENTER)
        }

        // onEach is lazy: the handler runs once per event per collector, and never if nobody
        // collects.
        override val events: Flow<DisplayBannerEvent> =
            delegate.events.onEach { eventHandler.handleEvent(it) }

        init {
            layoutDirection = LAYOUT_DIRECTION_LTR
            setBackgroundColor(Color.TRANSPARENT)
            // The delegate's view is captured once at construction, so this frame always hosts
            // that same instance.
            addView(webView, webViewParams)

            val markSize = DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.adMarkSizeDp)
            addView(adMarkView, LayoutParams(markSize, markSize, Gravity.CENTER))
            // Gravity.CENTER places the mark at the banner's center, and the translations then
            // move it toward a corner.
            updateAdMarkPosition()
            hideAd()
        }

        override fun destroyAd() {
            delegate.destroyAd()
            // After this the frame has no children, and showAd only toggles visibility, so it does
            // not re-add them.
            removeAllViews()
        }

        fun updateAdMarkPosition() {
            val markWidth = DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.adMarkMarginDp)
            val markHeight = DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.adMarkSizeDp)
            val webViewWidth = DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.bannerWidthDp)
            val webViewHeight = DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.bannerHeightDp)
            // markWidth holds the margin and markHeight the mark size. For example, with a 640×100
            // px banner, a 40 px mark and an 8 px margin, translationX is 320−20=300 and
            // translationY is 50−20−8=22. That puts the mark's right edge on the banner's right
            // edge, with its bottom 8 px above the banner's bottom.
            val translationX = (webViewWidth / 2f) - (markHeight / 2f)
            val translationY = (webViewHeight / 2f) - (markHeight / 2f) - markWidth
            adMarkView.translationX = translationX
            adMarkView.translationY = translationY
        }

        override fun registerAdView(omSdk: OmidAdSession) {
            omSdk.registerAdView(this)
        }

        override fun addFriendlyObstruction(omSdk: OmidAdSession) {
            omSdk.addFriendlyObstruction(adMarkView)
            omSdk.addFriendlyObstruction(webView)
        }

        override fun removeAd() {
            delegate.removeAd()
            hideAd()
        }

        override fun showAd(
            ad: Ad,
            trackingData: DisplayBannerTrackingData,
        ) {
            // Visibility is set before delegating, so the delegate loads into views that are
            // already shown.
            showAd()
            delegate.showAd(ad, trackingData)
        }

        private fun hideAd() {
            webView.visibility = View.GONE
            adMarkView.visibility = View.GONE
            adMarkView.alpha = 0f
        }

        private fun showAd() {
            webView.visibility = View.VISIBLE
            adMarkView.visibility = View.VISIBLE
            // The mark keeps alpha 0 even here, so it takes layout space but draws nothing until
            // its alpha is changed.
            adMarkView.alpha = 0f
        }
    }
