/*
 * Drives each audio placement type end to end through OblatecAdManager on a Robolectric activity.
 * Creating a unit sends a bid request, showing it adds a banner or icon view to the window, and
 * playback progress reaches the listener and the tracking endpoints. Every test registers
 * RecordingAudioListener, creates the unit, waits until its ad is available, then shows it and
 * acts. Playback is held until a test sets TestHost.holdAudio to false, which lets the ad run to
 * its end. Requests the server saw are read back with TestHost.requests and matched by substrings
 * such as header values or event names.
 */
package io.oblatec.sdk

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.gson.Gson
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.rewardpopup.AdViewBase
import io.oblatec.internal.rewardpopup.BannerAdView
import io.oblatec.internal.rewardpopup.IconAdView
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.domain.PlacementId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Audio ads through OblatecAdManager against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldAudioTrack::class])
class AudioAdTest {
    private val listener = RecordingAudioListener()

    @get:Rule
    val heldAudio = HeldAudio()

    /**
     * Registers the listener before creating the unit so no early callback is missed, then blocks
     * until the ad is available. Tests show only after this returns.
     */
    private fun created(create: (Activity, String) -> Unit, placementID: String): Activity {
        val activity = TestHost.activity()
        OblatecAdManager.setAudioListener(listener)
        create(activity, placementID)
        TestHost.await("ad for $placementID") { OblatecAdManager.isAdAvailable(placementID) }
        return activity
    }

    /**
     * Waits for one exact recorded line, so the text must match the format RecordingAudioListener
     * writes.
     */
    private fun awaitEvent(event: String) = TestHost.await(event) { event in listener.events }

    /**
     * Looks up the shown ad view of the given AdViewBase type under the activity's decor view.
     */
    private fun <T : AdViewBase<*>> shown(activity: Activity, type: Class<T>) = TestHost.find(activity.window.decorView, type)

    @Test
    fun eachPlacementTypeRequestsItsAdAndARefusedRequestIsReported() {
        // t1 goes through created, so its ad is available before the other three units are made.
        val activity = created(OblatecAdManager::createAudioBannerAd, "t1")
        OblatecAdManager.createAudioIconAd(activity, "t2")
        OblatecAdManager.createRewardedAudioBannerAd(activity, "t3")
        OblatecAdManager.createRewardedAudioIconAd(activity, "t4")
        OblatecAdManager.createAudioBannerAd(activity, "nofill-1")
        // The other units are awaited as cached; nofill-1 is left out because its request is
        // refused.
        TestHost.await("ads") { listOf("t2", "t3", "t4").all { OblatecAdManager.isAdCached(it) } }
        val types = listOf("audio_banner", "audio_icon", "rewarded_audio_banner", "rewarded_audio_icon")
        // The trailing comma stops t1 from also matching longer ids. single asserts exactly one
        // request per unit, each with its placement type's header value.
        types.forEachIndexed { i, type -> assertTrue(TestHost.requests("X-placement-id=t${i + 1},").single().contains("X-placement-type=$type")) }
        // The placement exists even though its request was refused.
        assertTrue(OblatecAdManager.isPlacementExist("nofill-1"))
        TestHost.await("refused request") { TestHost.requests("X-placement-id=nofill-1").isNotEmpty() }
        // Showing a placement without an ad reports NoAd and records nothing else.
        OblatecAdManager.showAd("nofill-1")
        assertEquals(listOf("showFailed nofill-1 NoAd"), listener.events)
        assertFalse(OblatecAdManager.isAdAvailable("nofill-1"))

        // A caller's own request id reaches the server as it is given.
        val unit = AdUnit(activity, InternalPlacementType.AudioBannerAd, "t5")
        // Gson builds BidRequestData from an empty object and leaves its fields unset; only the
        // request id matters to this check.
        val data = Gson().fromJson("{}", BidRequestData::class.java)
        // runBlocking waits for the suspending use case, which is given request-7 in Params.
        runBlocking { unit.makeBidRequestUseCase(MakeBidRequestUseCase.Params(data, "request-7", PlacementId("t5"), unit.adRequestType, 1)) }
        // Exactly one request carries that id, and the trailing comma keeps a longer id from
        // matching.
        assertEquals(1, TestHost.requests("X-request-id=request-7,").size)
    }

    @Test
    fun audioBannerPlaysWithItsViewAndIsTrackedUntilItCloses() {
        val activity = created(OblatecAdManager::createAudioBannerAd, "p1")
        // The custom tag set before showing comes back in the impression data as level-2.
        OblatecAdManager.setCustomTag("p1", "level-2")
        OblatecAdManager.showAd("p1")
        // The view is looked up right after showAd, before the show event is awaited.
        val view = shown(activity, BannerAdView::class.java)
        awaitEvent("show p1")
        assertTrue(OblatecAdManager.isAnyAudioAdPlaying() && OblatecAdManager.isAudioAdPlaying("p1"))
        // AudioAd.prepare marks a zero-volume ad when the device volume reads 0, as it does on
        // this muted test device.
        assertTrue("the device is muted here, so the ad plays silently", OblatecAdManager.shouldPreserveGameAudio("p1"))
        // A second showAd while the ad plays fails with CurrentlyPlaying and does not disturb the
        // running ad.
        OblatecAdManager.showAd("p1")
        view.performClick()
        // Releasing the held audio lets playback end, which closes the ad with Other.
        TestHost.holdAudio = false
        awaitEvent("close p1 Other")
        assertEquals(
            listOf("show p1", "impression p1 level-2", "showFailed p1 CurrentlyPlaying", "click p1", "close p1 Other"), listener.events,
        )
        // After the close, the view is detached from its parent, and neither the playing flag nor
        // the game-audio flag remains set.
        assertEquals(null, view.parent)
        assertFalse(OblatecAdManager.isAudioAdPlaying("p1") || OblatecAdManager.shouldPreserveGameAudio("p1"))
        val tracked = TestHost.requests("/track/event").joinToString()
        listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete").forEach {
            // Each progress event must appear with eventType directly followed by
            // deviceVolumePercentage, and with the placement key audio_banner:p1:.
            assertTrue(it, "\"eventType\":\"$it\",\"deviceVolumePercentage\"" in tracked && "audio_banner:p1:" in tracked)
        }
        // The placement's pacing (30 s from the stand-in's config) holds the next ad back.
        OblatecAdManager.showAd("p1")
        // The close starts pacing, so an immediate showAd finds no ad.
        assertEquals("showFailed p1 NoAd", listener.events.last())
    }

    @Test
    fun rewardedIconOffersThePopupAndRewardsWhenAccepted() {
        val activity = created(OblatecAdManager::createRewardedAudioIconAd, "r1")
        // Anchors the reward popup at the top right, 5 px from the right edge and 15 px from the
        // top.
        OblatecAdManager.setRewardedPopupIconPosition("r1", AdPosition.IconPosition.TopRight, 5, 15)
        // Sends the rewarded-offer tracking call that is checked at the end of the test.
        OblatecAdManager.trackRewardedOffer("r1")
        OblatecAdManager.showAd("r1")
        awaitEvent("popup r1")
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val spot = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        // With the 320 px screen and 120 px for the popup, x = 320 − 5 − 120 = 195 and y = 15.
        assertEquals(320 - 5 - 120 to 15, spot.x to spot.y)
        (popup.contentView as ViewGroup).getChildAt(0).performClick()
        // Accepting through the popup's first child closes it with VolumeChanged before the ad
        // shows.
        awaitEvent("show r1")
        // Clicking the icon's action button is recorded as mute r1 true.
        shown(activity, IconAdView::class.java).actionButton.performClick()
        TestHost.holdAudio = false
        awaitEvent("close r1 Other")
        // The reward of 1.0 equals RewardedAdData's default amount of 1, and the ad still closes
        // with Other when the audio ends.
        assertEquals(
            listOf("popup r1", "popupClosed r1 VolumeChanged", "show r1", "impression r1 null", "mute r1 true", "reward r1 1.0", "close r1 Other"),
            listener.events,
        )
        // Reward tracking is sent apart from the callbacks, so it is awaited on its own.
        TestHost.await("reward tracking") { TestHost.requests("internal_reward_granted").isNotEmpty() }
        assertTrue(TestHost.requests("internal_reward_granted").single().contains("\"rewardStatus\":\"granted\""))
        // single asserts that trackRewardedOffer sent exactly one offer call, keyed
        // rewarded_audio_icon:r1:.
        assertTrue(TestHost.requests("internal_rewarded_offer").single().contains("rewarded_audio_icon:r1:"))
    }

    @Test
    fun suspendedAdResumesAndIsRemovedThenDestroyed() {
        val activity = created(OblatecAdManager::createAudioIconAd, "s1")
        OblatecAdManager.showAd("s1")
        awaitEvent("show s1")
        // Suspend, resume and suspend each report pause or resume with the Dev reasons, so the ad
        // is suspended when it is removed.
        OblatecAdManager.suspendAd("s1")
        OblatecAdManager.resumeAd("s1")
        OblatecAdManager.suspendAd("s1")
        val view = shown(activity, IconAdView::class.java)
        // removeAd closes the suspended ad with AdRemovedByDev and detaches its view.
        OblatecAdManager.removeAd("s1")
        awaitEvent("close s1 AdRemovedByDev")
        assertEquals(
            listOf("show s1", "impression s1 null", "pause s1 AdSuspendedByDev", "resume s1 AdResumedByDev",
                "pause s1 AdSuspendedByDev", "close s1 AdRemovedByDev"),
            listener.events,
        )
        assertEquals(null, view.parent)
        // destroyAdUnit drops the placement itself; it is awaited because the removal does not
        // happen at once.
        OblatecAdManager.destroyAdUnit("s1")
        TestHost.await("destroy") { !OblatecAdManager.isPlacementExist("s1") }
    }

    @Test
    fun appBackgroundPausesAndAWhitelistedActivityResumes() {
        // A controller lets the test pause this activity through its lifecycle.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        created({ _, id -> OblatecAdManager.createAudioBannerAd(controller.get(), id) }, "w1")
        OblatecAdManager.setAutoResumeAdsActivitiesList("w1", listOf(WhitelistedActivity::class.java))
        OblatecAdManager.showAd("w1")
        awaitEvent("show w1")
        // Pausing the hosting activity pauses the ad with AppBackground.
        controller.pause()
        // Starting an activity of a listed class resumes the ad with the same reason.
        Robolectric.buildActivity(WhitelistedActivity::class.java).setup()
        // drop(2) skips the show and impression lines.
        assertEquals(listOf("pause w1 AppBackground", "resume w1 AppBackground"), listener.events.drop(2))
    }

    @Test
    fun visualPieceIsPlacedAndColouredAsSet() {
        val activity = created(OblatecAdManager::createAudioIconAd, "v1")
        OblatecAdManager.setIconPosition("v1", AdPosition.IconPosition.TopLeft, 10, 20, false)
        OblatecAdManager.setIconSize("v1", 60)
        OblatecAdManager.setIconActionButtonPosition("v1", AdUnit.ActionButtonPosition.TopLeft)
        OblatecAdManager.setProgressBarColor("v1", "#FF0000")
        OblatecAdManager.setAudioOnlyAnimationColor("v1", "#00FF00")
        OblatecAdManager.setAudioOnlyBackgroundColor("v1", "#0000FF")
        OblatecAdManager.showAd("v1")
        awaitEvent("show v1")
        val icon = shown(activity, IconAdView::class.java)
        val params = icon.layoutParams as FrameLayout.LayoutParams
        // The TopLeft offsets become the left and top margins, and the set size becomes the width.
        assertEquals(listOf(10, 20, 60), listOf(params.leftMargin, params.topMargin, params.width))
        // The ActionButtonPosition set above places the button at the icon's top left.
        assertEquals(Gravity.TOP or Gravity.LEFT, (icon.actionButton.layoutParams as FrameLayout.LayoutParams).gravity)
        // #FF0000 parses to Color.RED for the progress tint, and the animation colour #00FF00 to
        // Color.GREEN on the wave's background.
        assertEquals(Color.RED, icon.progressBar.progressTintList!!.defaultColor)
        assertEquals(Color.GREEN, (icon.wave.background as ColorDrawable).color)

        // The rect's x fractions cover the right half of the screen, and BottomRight's ordinal
        // picks the corner.
        OblatecAdManager.setIconRect("v1", 0.5f, 0f, 1f, 0.5f, AdPosition.IconPosition.BottomRight.ordinal, false)
        // The rect placement is awaited until the icon's left edge reaches 320 − 120 = 200.
        TestHost.await("rect placement") { (icon.layoutParams as FrameLayout.LayoutParams).leftMargin == 320 - 120 }
        // The top is 470 − 120 = 350, which puts the icon's bottom-right corner on the corner of
        // the 320x470 screen.
        assertEquals(470 - 120, (icon.layoutParams as FrameLayout.LayoutParams).topMargin)
    }

    @Test
    fun bannerPositionAndTrackingCallsReachTheirTargets() {
        val activity = created(OblatecAdManager::createAudioBannerAd, "g1")
        // TopCenter puts the banner at the top of the window, so its top margin is 0.
        OblatecAdManager.setBannerPosition("g1", AdPosition.BannerPosition.TopCenter)
        // trackAdShowBlocked only sends a tracking call, which is checked by its event name.
        OblatecAdManager.trackAdShowBlocked("g1")
        OblatecAdManager.showAd("g1")
        awaitEvent("show g1")
        assertEquals(0, (shown(activity, BannerAdView::class.java).layoutParams as FrameLayout.LayoutParams).topMargin)
        TestHost.await("blocked tracking") { TestHost.requests("internal_ad_show_blocked").isNotEmpty() }
        // Clearing the listener before the audio ends means the close is not recorded, so only
        // show and impression remain.
        OblatecAdManager.setAudioListener(null)
        TestHost.holdAudio = false
        TestHost.await("end") { !OblatecAdManager.isAudioAdPlaying("g1") }
        assertEquals(listOf("show g1", "impression g1 null"), listener.events)
    }
}

/**
 * An activity class that the app-background test lists for auto-resume and then starts.
 */
class WhitelistedActivity : Activity()

/** Records every AdListener callback as one line. */
class RecordingAudioListener : AdListener {
    /**
     * A copy-on-write list, so a callback can append while a test's await loop iterates it without
     * a ConcurrentModificationException.
     */
    val events = CopyOnWriteArrayList<String>()
    /**
     * Each callback becomes one space-separated line of callback name, placement id and values,
     * the exact form the tests compare.
     */
    override fun onShow(placementID: String) { events += "show $placementID" }
    override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, description: String?) { events += "showFailed $placementID $reason" }
    override fun onClose(placementID: String, adResultData: AdUnit.CloseReason) { events += "close $placementID $adResultData" }
    override fun onClick(placementID: String) { events += "click $placementID" }
    /**
     * Records customTag, which prints as null when no tag was set.
     */
    override fun onImpression(placementID: String, data: ImpressionData) { events += "impression $placementID ${data.customTag}" }
    override fun onMute(placementID: String, isEnabled: Boolean) { events += "mute $placementID $isEnabled" }
    override fun onPause(placementID: String, pauseReason: AdUnit.StateChangeReason) { events += "pause $placementID $pauseReason" }
    override fun onResume(placementID: String, resumeReason: AdUnit.StateChangeReason) { events += "resume $placementID $resumeReason" }
    /**
     * The Float value prints as 1.0 for a reward of one.
     */
    override fun onReward(placementID: String, value: Float) { events += "reward $placementID $value" }
    override fun onRewardedPopupAppear(placementID: String) { events += "popup $placementID" }
    override fun onRewardedPopupClosed(placementID: String, closeReason: AdUnit.CloseReason) { events += "popupClosed $placementID $closeReason" }
    override fun onIconPositionChange(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        events += "iconMoved $placementID $iconPosition $xOffset $yOffset"
    }
}
