/*
 * Checks the rules that audio ads depend on, under Robolectric, with HeldAudioTrack as a shadow
 * and the HeldAudio rule. The first three tests call the mappers, the placement-config parser,
 * PacingTimer and the position helpers directly, with fixed numbers. The last two create units on
 * a TestHost activity and wait with TestHost.await until an ad is available or an event is
 * recorded. They then act on the popup or view found in the window. RecordingAudioListener turns
 * each callback into one string, so whole callback sequences are compared as lists.
 */
package io.oblatec.sdk

import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.oblatec.internal.audioplayer.AdIconPositioner
import io.oblatec.internal.audioplayer.IconPlacement
import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.audioplayer.ViewBounds
import io.oblatec.internal.countdown.CloseReasonMapper
import io.oblatec.internal.countdown.IconDrop
import io.oblatec.internal.countdown.doOnApplyWindowInsets
import io.oblatec.internal.countdown.iconDropPosition
import io.oblatec.internal.countdown.positionByAdPosition
import io.oblatec.internal.pacing.PacingTimer
import io.oblatec.internal.pacing.PlacementConfigParser
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.rewardpopup.IconAdView
import io.oblatec.internal.tracking.AudibilityMapper
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules audio ads rest on: close reasons, reward status, pacing, icon placement and the reward popup. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldAudioTrack::class])
class AudioAdRulesTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own recorder and
     * event lists never mix across tests.
     */
    private val listener = RecordingAudioListener()

    @get:Rule
    val heldAudio = HeldAudio()

    @Test
    fun playerErrorsAndAudibilityMapToCloseReasonsAndRewardStatus() {
        // Each of the four error codes maps to its own close reason, and 1000 is expected to yield
        // Other.
        val reasons = listOf(8010, 8011, 8012, 8013, 1000).map { CloseReasonMapper.map(PlayerErrorData(it)) }
        assertEquals(
            listOf(AdUnit.CloseReason.AdRemovedByDev, AdUnit.CloseReason.AdExpired, AdUnit.CloseReason.UserClose,
                AdUnit.CloseReason.AndroidActivityChanged, AdUnit.CloseReason.Other),
            reasons,
        )
        // With the second and third flags true, a first argument of 0 grants and 1 rejects. With
        // the second flag false, 1 is granted. With the third flag false, even 0 is rejected.
        assertEquals("granted", AudibilityMapper.map(0, true, true))
        assertEquals("rejected", AudibilityMapper.map(1, true, true))
        assertEquals("granted", AudibilityMapper.map(1, false, true))
        assertEquals("rejected", AudibilityMapper.map(0, true, false))
    }

    @Test
    fun pacingComesFromThePlacementConfigAndHoldsTheNextAdBack() {
        // The config header value is URL-safe Base64 without line wraps, encoding a JSON object
        // that holds only the frequency.
        val config = Base64.encodeToString("{\"placement_ad_frequency\":30}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Both the config and the transaction id are read from response headers, the way a bid
        // response carries them.
        val parsed = PlacementConfigParser.HeaderPlacementConfigParser()
            .parse(Headers.headersOf("X-OBLATEC-PLACEMENT-CONFIG", config, "X-OBLATEC-TRANSACTION-ID", "tx-1"))
        val placementConfig = (parsed as Ok).value!!
        // The parsed frequency of 30 becomes 30_000 ms, and the transaction id lands in
        // PlacementConfig's transient field.
        assertEquals(30_000L to "tx-1", placementConfig.placementAdFrequencyMillis to placementConfig.transactionId)
        // With neither header present, the parser returns Err rather than a default config.
        assertTrue(PlacementConfigParser.HeaderPlacementConfigParser().parse(Headers.headersOf()) is Err)

        var now = 100_000L
        // Overriding getCurrentTime lets the test move a fake clock instead of waiting.
        val timer = object : PacingTimer() {
            override fun getCurrentTime() = now
        }
        // The frequency is set through the class name, so every PacingTimer reads it as shared
        // state; it is set before counting starts.
        PacingTimer.adFrequencyMillis = placementConfig.placementAdFrequencyMillis
        timer.startCountingPacingTime()
        now += 5_000
        // Five seconds after the start, 30_000 − 5_000 leaves 25_000 ms remaining, and
        // getPacingDelayInSeconds is expected to give 15 at the same moment.
        assertEquals(listOf(false, 15, 25_000L), listOf(timer.isPacingTimeElapsed(), timer.getPacingDelayInSeconds(), timer.getPacingRemainingTime()))
        now += 25_000
        // At exactly 30 s after the start, pacing counts as elapsed and the delay drops to 0.
        assertEquals(true to 0, timer.isPacingTimeElapsed() to timer.getPacingDelayInSeconds())
        // Going back 60 s puts the clock at 70_000, earlier than the 100_000 start.
        now -= 60_000
        assertTrue("a clock set back counts as elapsed", timer.isPacingTimeElapsed())
    }

    @Test
    fun iconsAndPopupsArePlacedByAnchorRectAndDrop() {
        // TopRight with a 24 px offset: x = 1080 − 200 − 24 = 856, y = 24.
        assertEquals(856 to 24, positionByAdPosition(1080, 1920, 200, 100, AdPosition.IconPosition.TopRight, 24, 24))
        // BottomLeft with offsets 0 and 20: y = 1920 − 100 − 20 = 1800.
        assertEquals(0 to 1800, positionByAdPosition(1080, 1920, 200, 100, AdPosition.IconPosition.BottomLeft, 0, 20))
        // The expected 440 to 1820 equals (1080 − 200) / 2 and 1920 − 100, so the 50 and 50 passed
        // do not shift a BottomCenter banner here.
        assertEquals(440 to 1820, positionByAdPosition(1080, 1920, 200, 100, AdPosition.BannerPosition.BottomCenter, 50, 50))
        // A 200x200 view centred on a 100x100 screen would start at −50; the expected 0 to 0 shows
        // the result is held at zero.
        assertEquals(0 to 0, positionByAdPosition(100, 100, 200, 200, AdPosition.IconPosition.Centered))

        val positioner = AdIconPositioner()
        val basis = ViewBounds(0, 0, 1000, 2000)
        val bottomLeft = AdPosition.IconPosition.BottomLeft.ordinal
        // A rect given as shares of the 1000x2000 basis, with 2f and BottomLeft's ordinal, yields
        // a placement whose last two values keep a 2:1 ratio.
        assertEquals(IconPlacement(100, 1600, 200, 100), positioner.computeIconRect(basis, 2f, 0.1f, 0.1f, 0.3f, 0.3f, bottomLeft))
        // A tiny rect and an index of 99 still produce a placement of 140 by 70, again 2:1.
        assertEquals(IconPlacement(0, 1860, 140, 70), positioner.computeIconRect(basis, 2f, 0f, 0f, 0.01f, 0.01f, 99))
        // These fractions are expected to give null, so computeIconRect can decline to place an
        // icon.
        assertEquals(null, positioner.computeIconRect(basis, 2f, 0.5f, 0.1f, 0.5f, 0.3f, 0))

        // Dropped at (700, 10), the icon reports TopRight with 1080 − 700 − 100 = 280 from the
        // right and 10 from the top.
        assertEquals(IconDrop(AdPosition.IconPosition.TopRight, 280, 10), iconDropPosition(700, 10, 100, 100, 1080, 1920))
        // Dropped at (5, 1800), it reports BottomLeft with 5 from the left and 1920 − 1800 − 100 =
        // 20 from the bottom.
        assertEquals(IconDrop(AdPosition.IconPosition.BottomLeft, 5, 20), iconDropPosition(5, 1800, 100, 100, 1080, 1920))

        // An insets callback registered while the view's callbacks run waits for the next dispatch.
        val root = View(RuntimeEnvironment.getApplication())
        val ran = mutableListOf<String>()
        root.doOnApplyWindowInsets { view, _ -> ran += "first"; view.doOnApplyWindowInsets { _, _ -> ran += "second" } }
        // The exact list shows that each callback ran once over the two dispatches.
        repeat(2) { ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.CONSUMED) }
        assertEquals(listOf("first", "second"), ran)
    }

    @Test
    fun draggedIconReportsTheCornerItWasDroppedNear() {
        val activity = TestHost.activity()
        OblatecAdManager.setAudioListener(listener)
        OblatecAdManager.createAudioIconAd(activity, "d1")
        OblatecAdManager.setIconPosition("d1", AdPosition.IconPosition.TopLeft, 0, 0, true)
        // The test shows only once isAdAvailable is true, so showAd does not fail with NoAd.
        TestHost.await("ad") { OblatecAdManager.isAdAvailable("d1") }
        OblatecAdManager.showAd("d1")
        TestHost.await("show") { "show d1" in listener.events }
        val icon = TestHost.find(activity.window.decorView, IconAdView::class.java)
        // The touches go straight to the found IconAdView and drag it from 5 to (400, 400). Only
        // the last event is checked, since show and impression are recorded earlier.
        listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
            .forEach { (action, at) -> icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0)) }
        // Dragged past the right edge of the 320x470 screen, it stays on screen: at the right edge, 5 px above the bottom.
        assertEquals("iconMoved d1 BottomRight 0 5", listener.events.last())
    }

    @Test
    fun rewardPopupIsDeclinedOrTimesOut() {
        val activity = TestHost.activity()
        OblatecAdManager.setAudioListener(listener)
        OblatecAdManager.createRewardedAudioBannerAd(activity, "k1")
        OblatecAdManager.createRewardedAudioIconAd(activity, "k2")
        // Per RewardedAdData.type, a BannerPopUp offers the end-level reward, so this icon unit
        // gets a banner-shaped popup anchored TopCenter.
        OblatecAdManager.setRewardedPopupType("k2", AdUnit.PopUpType.BannerPopUp)
        OblatecAdManager.setRewardedPopupBannerPosition("k2", AdPosition.BannerPosition.TopCenter)
        TestHost.await("ads") { OblatecAdManager.isAdAvailable("k1") && OblatecAdManager.isAdAvailable("k2") }

        OblatecAdManager.showAd("k1")
        TestHost.await("popup") { "popup k1" in listener.events }
        // latestPopupWindow is the most recently shown popup, so it is read right after this
        // unit's popup event. Its second child is clicked to decline.
        val skip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
        skip.getChildAt(1).performClick()
        // Declining closes the popup as UserCancel and then the ad as UserClose, with no show in
        // between, and the ad is left not playing.
        assertEquals(listOf("popup k1", "popupClosed k1 UserCancel", "close k1 UserClose"), listener.events)
        assertEquals(false, OblatecAdManager.isAudioAdPlaying("k1"))

        listener.events.clear()
        OblatecAdManager.showAd("k2")
        TestHost.await("popup") { "popup k2" in listener.events }
        val popup: PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val spot = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        // The banner popup spans the 320 px screen width, is 50 px high and sits at 0, 0 for
        // TopCenter.
        assertEquals(listOf(320, 50, 0, 0), listOf(popup.width, popup.height, spot.x, spot.y))
        // Nothing is clicked, so the popup closes itself when its timeout runs out, and the ad
        // closes with the same reason.
        TestHost.await("timeout") { "close k2 RewardedPopupTimeout" in listener.events }
        assertEquals(listOf("popup k2", "popupClosed k2 RewardedPopupTimeout", "close k2 RewardedPopupTimeout"), listener.events)
    }
}
