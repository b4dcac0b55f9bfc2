/*
 * Runs display banners through OblatecAdManager: create, load, show in a WebView, track, click,
 * remove and reload, plus a refused load. Each test makes its own RecordingDisplayListener, waits
 * on its event lines, and checks by substring the bid and tracking requests that TestHost records.
 * The test drives the WebView by calling its client's callbacks itself.
 */
package io.oblatec.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Display banners through OblatecAdManager against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DisplayBannerTest {
    @Test
    fun bannerIsCreatedLoadedAndRemoved() {
        val activity = TestHost.activity()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)
        val view = OblatecAdManager.createDisplayBannerAd(activity, "b1")
        TestHost.await("start") { OblatecSDK.isInitialized }

        // Creating the same id again returns the same view. A different id, even one that extends
        // it, gets a new view and placement.
        assertSame(view, OblatecAdManager.createDisplayBannerAd(activity, "b1"))
        assertNotSame(view, OblatecAdManager.createDisplayBannerAd(activity, "b1*2"))
        assertTrue(OblatecAdManager.isPlacementExist("b1*2"))
        // Nothing has been loaded yet, so the show that follows fails.
        assertFalse(OblatecAdManager.isAdAvailable("b1"))

        OblatecAdManager.showAd("b1")
        TestHost.await("show failure") { listener.events.any { it.startsWith("showFailed b1") } }

        OblatecAdManager.setCustomTag("b1", "level-3")
        // Tag and adapter information set before the load appear in the bid body.
        OblatecAdManager.setAdapterInformation("b1", "med", "7.1", "2.0")
        OblatecAdManager.loadAd("b1")
        TestHost.await("load") { "load b1" in listener.events }
        assertTrue(OblatecAdManager.isAdCached("b1"))
        val bid = TestHost.requests("/v1/display-bid").single()
        assertTrue(bid, "\"customTag\":\"level-3\"" in bid && "\"mediationName\":\"med\"" in bid)

        // Once the cached ad has expired, a reload runs and a second call meanwhile is refused.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        OblatecAdManager.loadAd("b1")
        OblatecAdManager.loadAd("b1")
        TestHost.await("reload") { listener.events.count { it == "load b1" } == 2 }
        assertTrue(listener.events.toString(), "loadFailed b1 LoadAlreadyInProgress" in listener.events)
        // There are two bid requests in all: the first load and the reload.
        assertEquals(2, TestHost.requests("X-placement-id=b1,").size)

        OblatecAdManager.destroyAdUnit("b1")
        TestHost.await("release") { !OblatecAdManager.isPlacementExist("b1") }
    }

    @Test
    fun loadedBannerIsShownTrackedClickedAndRemoved() {
        val activity = TestHost.activity()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)
        val view = OblatecAdManager.createDisplayBannerAd(activity, "b2")
        // The banner view becomes the activity's content before loading.
        activity.setContentView(view)
        OblatecAdManager.loadAd("b2")
        TestHost.await("load") { "load b2" in listener.events }

        OblatecAdManager.showAd("b2")
        val webView = TestHost.find(view, WebView::class.java)
        // Show loads the ad HTML into the WebView asynchronously.
        TestHost.await("banner html") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Banner ad for b2"))
        // Page finish is called by hand, and the show and impression lines follow it.
        webView.webViewClient.onPageFinished(webView, "about:blank")
        TestHost.await("show") { "show b2" in listener.events }
        TestHost.await("impression") { "impression b2" in listener.events }
        // After the impression, exactly one tracking request carries eventCode 100.
        assertEquals(1, TestHost.requests("\"eventCode\":100").size)

        val link = "https://example.com/landing?placement=b2"
        // The link is handed to the client, which reports a click and opens the link with an
        // ACTION_VIEW intent.
        webView.webViewClient.shouldOverrideUrlLoading(webView, TestHost.linkRequest(link))
        TestHost.await("click") { "click b2" in listener.events }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(link, intent.dataString)

        OblatecAdManager.removeAd("b2")
        TestHost.await("close") { "close b2 AdRemovedByDev" in listener.events }
        // Removal sends exactly one request with eventCode 200.
        assertEquals(1, TestHost.requests("\"eventCode\":200").size)

        OblatecAdManager.setDisplayListener(null)
        // With no listener set, a reload still bids and caches, and the last recorded line stays
        // the close.
        OblatecAdManager.loadAd("b2")
        TestHost.await("second bid") { TestHost.requests("X-placement-id=b2,").size == 2 }
        TestHost.await("reload") { OblatecAdManager.isAdCached("b2") }
        assertEquals("close b2 AdRemovedByDev", listener.events.last())
    }

    @Test
    fun refusedPlacementReportsNoAvailableAd() {
        val activity = TestHost.activity()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)
        OblatecAdManager.createDisplayBannerAd(activity, "nofill-1")
        TestHost.await("start") { OblatecSDK.isInitialized }
        // The refused placement's load maps to NoAvailableAd.
        OblatecAdManager.loadAd("nofill-1")
        TestHost.await("load failure") { listener.events.any { it.startsWith("loadFailed nofill-1") } }
        assertEquals("loadFailed nofill-1 NoAvailableAd", listener.events.last())
    }
}
