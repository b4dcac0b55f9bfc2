/*
 * Checks three display-banner rules in isolation. The load-fail mapper is fed server, network and
 * unknown errors. The viewability tracker gets fixed visibility and obstruction inputs and a
 * recording callback. The obstruction checker runs against two real activities.
 */
package io.oblatec.sdk

import android.app.Activity
import android.view.View
import io.oblatec.internal.error.LoadFailMapper
import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import io.oblatec.internal.viewability.ObstructionChecker
import io.oblatec.internal.viewability.ViewabilityTracker.BaseViewabilityTracker
import io.oblatec.internal.viewability.VisibilityCalculator
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.sdk.internal.data.VastJson
import io.oblatec.sdk.internal.data.domain.ErrorType
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The rules display banners rest on: load-fail mapping, the viewability threshold, obstruction by other windows. */
@RunWith(RobolectricTestRunner::class)
class DisplayBannerRulesTest {
    @Test
    fun loadErrorsMapToPublicReasons() {
        val mapper = LoadFailMapper.DefaultLoadFailMapper()
        // Server codes map as follows: 204 is no ad, 401 is authentication and 500 is internal,
        // while 503 falls to unknown.
        val server = { code: Int -> mapper.map(ErrorType.ServerError(code, null)) }
        assertEquals(LoadFailReason.NoAvailableAd, server(204))
        assertEquals(LoadFailReason.AuthenticationError, server(401))
        assertEquals(LoadFailReason.InternalError, server(500))
        assertEquals(LoadFailReason.UnknownError, server(503))
        // A network error counts as internal only when its cause is an IOException; other causes
        // are unknown.
        assertEquals(LoadFailReason.InternalError, mapper.map(ErrorType.NetworkError(IOException())))
        assertEquals(LoadFailReason.UnknownError, mapper.map(ErrorType.NetworkError(IllegalStateException())))
        assertEquals(LoadFailReason.UnknownError, mapper.map(ErrorType.UnknownError()))
    }

    @Test
    fun bannerIsViewableOnlyAtHalfVisibleAndUnobstructed() {
        val view = View(RuntimeEnvironment.getApplication())
        val data = DisplayBannerTrackingData(AdInfo(VastJson()), "", "b1")
        val fired = mutableMapOf<String, Int>()
        val checks = AtomicInteger()
        // Each tracker counts its fires under its own name and counts every visibility read in
        // checks.
        fun track(name: String, ratio: Float, obstructed: Boolean) = BaseViewabilityTracker(
            view, { fired.merge(name, 1, Int::plus) }, CoroutineScope(SupervisorJob()), data,
            visibilityCalculator = object : VisibilityCalculator {
                override fun visibleRatio(view: View) = ratio.also { checks.incrementAndGet() }
            },
            obstructionDetector = { obstructed },
        ).start()
        track("half", 0.5f, false)
        // 0.49 is just below the threshold, and the obstructed tracker is fully visible, so
        // neither of them should fire.
        track("below", 0.49f, false)
        track("obstructed", 1f, true)

        // Waiting for at least six reads gives the other trackers time to be checked before the
        // map is compared. "half" must have fired exactly once.
        TestHost.await("viewable") { "half" in fired && checks.get() >= 6 }
        assertEquals(mapOf("half" to 1), fired)
    }

    @Test
    fun onlyAShownWindowOverTheBannerObstructsIt() {
        val behind = Robolectric.buildActivity(Activity::class.java).setup().get()
        val front = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = View(front).also { front.setContentView(it) }
        // Idling the main looper lets both windows attach and lay out before the check.
        ShadowLooper.idleMainLooper()

        // Hiding the other activity's decor view takes it out of the obstruction result, and
        // showing it again makes the banner obstructed.
        behind.window.decorView.visibility = View.INVISIBLE
        assertFalse(ObstructionChecker().isObstructed(banner))
        behind.window.decorView.visibility = View.VISIBLE
        assertTrue(ObstructionChecker().isObstructed(banner))
    }
}
