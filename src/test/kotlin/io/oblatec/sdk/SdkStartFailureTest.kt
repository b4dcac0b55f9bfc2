package io.oblatec.sdk

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's error path, in a JVM of its own: the config server can't be reached. */
@RunWith(RobolectricTestRunner::class)
class SdkStartFailureTest {
    @Test
    fun unreachableConfigServerFailsStartAfterRetriesAndKeepsLoadParked() {
        val activity = TestHost.activity()
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("oblatec.serverAddress", "http://127.0.0.1:$closedPort/")
        val listener = RecordingDisplayListener()
        val initResults = TestHost.initResults()
        OblatecAdManager.setDisplayListener(listener)
        OblatecAdManager.createDisplayBannerAd(activity, "p1")
        OblatecAdManager.loadAd("p1")

        TestHost.await("start failure") { initResults.isNotEmpty() }
        assertEquals(listOf("failed 1"), initResults)
        assertFalse(OblatecSDK.isInitialized)
        assertEquals(emptyList<String>(), listener.events)

        OblatecAdManager.loadAd("p1")
        TestHost.await("duplicate load") { listener.events.isNotEmpty() }
        assertEquals(listOf("loadFailed p1 LoadAlreadyInProgress"), listener.events)
    }
}
