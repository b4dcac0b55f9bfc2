package io.oblatec.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Display banner jobs through OblatecAdManager against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DisplayBannerTest {
    @Test
    fun bannerIsCreatedLoadedAndRemoved() {
        val activity = TestHost.activity()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)
        val view = OblatecAdManager.createDisplayBannerAd(activity, "b1")
        TestHost.await("start") { OblatecSDK.isInitialized }

        assertSame(view, OblatecAdManager.createDisplayBannerAd(activity, "b1"))
        assertNotSame(view, OblatecAdManager.createDisplayBannerAd(activity, "b1*2"))
        assertTrue(OblatecAdManager.isPlacementExist("b1*2"))
        assertFalse(OblatecAdManager.isAdAvailable("b1"))

        OblatecAdManager.showAd("b1")
        TestHost.await("show failure") { listener.events.any { it.startsWith("showFailed b1") } }

        OblatecAdManager.setCustomTag("b1", "level-3")
        OblatecAdManager.loadAd("b1")
        TestHost.await("load") { "load b1" in listener.events }
        assertTrue(OblatecAdManager.isAdCached("b1"))
        assertTrue(TestHost.requests("/v1/display-bid").single().contains("\"customTag\":\"level-3\""))

        OblatecAdManager.destroyAdUnit("b1")
        TestHost.await("release") { !OblatecAdManager.isPlacementExist("b1") }
    }

    @Test
    fun refusedPlacementReportsNoAvailableAd() {
        val activity = TestHost.activity()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)
        OblatecAdManager.createDisplayBannerAd(activity, "nofill-1")
        TestHost.await("start") { OblatecSDK.isInitialized }
        OblatecAdManager.loadAd("nofill-1")
        TestHost.await("load failure") { listener.events.any { it.startsWith("loadFailed nofill-1") } }
        assertEquals("loadFailed nofill-1 NoAvailableAd", listener.events.last())
    }
}
