package io.oblatec.sdk

import io.oblatec.internal.initialization.SdkInitState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SDK start and the banner loads parked until it: runs in a JVM of its own (surefire reuseForks=false), so the SDK starts here. */
@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    @Test
    fun firstCallStartsSdkAndReplaysParkedLoad() {
        val activity = TestHost.activity()
        val listener = RecordingDisplayListener()
        val initResults = TestHost.initResults()
        OblatecAdManager.setDisplayListener(listener)

        OblatecAdManager.createDisplayBannerAd(activity, "p1")
        assertFalse(SdkInitState.isInitialized())
        OblatecAdManager.loadAd("p1")
        OblatecAdManager.loadAd("p1")

        TestHost.await("start") { OblatecSDK.isInitialized }
        assertTrue(listener.events.toString(), "loadFailed p1 LoadAlreadyInProgress" in listener.events)
        assertEquals(listOf("ok"), initResults)
        assertTrue(SdkInitState.isInitialized())
        assertEquals(1, TestHost.requests("/v1/global-config").size)
        TestHost.await("session start") { TestHost.requests("/track/session").isNotEmpty() }

        TestHost.await("replayed load") { "load p1" in listener.events }
        assertEquals(1, TestHost.requests("/v1/display-bid").size)
    }
}
