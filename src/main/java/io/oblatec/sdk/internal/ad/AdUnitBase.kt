/*
 * The shared life of a shown audio ad: it puts the ad view on the activity's root where its
 * placement says, plays the audio (rewarded units first offer the reward popup, whose accept starts
 * it), reports start, impression, quartiles, completion, reward and close to the listener and the
 * tracking server, and lets the developer or the user (by dragging) move the icon and the popup.
 */
package io.oblatec.sdk.internal.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.audioplayer.PlayerState
import io.oblatec.internal.audioplayer.PlayerStateData
import io.oblatec.internal.config.SdkInitializer
import io.oblatec.internal.countdown.CloseReasonMapper
import io.oblatec.internal.countdown.PlacementTypeMapper
import io.oblatec.internal.countdown.SafeInsets
import io.oblatec.internal.countdown.clampIconPosition
import io.oblatec.internal.countdown.computeSafeInsets
import io.oblatec.internal.countdown.dpToPx
import io.oblatec.internal.countdown.iconDropPosition
import io.oblatec.internal.countdown.moveTo
import io.oblatec.internal.countdown.positionByAdPosition
import io.oblatec.internal.countdown.reposition
import io.oblatec.internal.displaybanner.UrlLauncher
import io.oblatec.internal.pacing.AdEventTracker
import io.oblatec.internal.pacing.AdViewModel
import io.oblatec.internal.rewardpopup.AdViewBase
import io.oblatec.internal.rewardpopup.PopupDragListener
import io.oblatec.internal.rewardpopup.RewardPopup
import io.oblatec.internal.tracking.AudibilityMapper
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.internal.tracking.InternalEventType
import io.oblatec.internal.tracking.InternalTelemetryEvent
import io.oblatec.internal.tracking.VastEvent
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.placement.IconData
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Subclasses supply the placement type. play wires up the view, popup and player callbacks and
 * adds the view, then posts begin. After that the player's state changes drive start, progress,
 * completion and errors. close ends the unit at most once, and release also frees the popup and
 * the audio.
 */
internal abstract class AdUnitBase<V : AdViewBase<*>>(
    private val viewModel: AdViewModel,
    private val audioAd: AudioAd,
    val adView: V,
    private val adListener: AdListener?,
    val rootView: View,
    val placementId: String,
    private val transactionId: String,
    eventTrackingManager: EventTrackingManager,
    private val oblatecSDKParameters: SdkInitializer,
    private val onPageLoaded: () -> Unit,
) {
    abstract val adUnitType: InternalPlacementType
    /**
     * Comes from the view's rewarded data unless a subclass overrides it.
     */
    open val rewardType: AdUnit.RewardType get() = adView.rewardedData.type

    private val configManager = oblatecSDKParameters.configManager
    /**
     * This reads appComponent, so constructing any unit before OblatecSDK.initDi has run throws.
     */
    val lowVolumePopup = RewardPopup(OblatecSDK.oblatecSDKCore.appComponent.popUpImageController, configManager)
    /**
     * The icon size, button position and reward type are passed as lambdas, so each tracked event
     * reads their current values rather than the ones present at construction.
     */
    private val tracker = AdEventTracker(
        eventTrackingManager, configManager.globalConfig.trackingEventApi.orEmpty(), audioAd, viewModel, adView,
        { (adView.placementData as? IconData)?.size ?: 0 },
        { (adView.placementData as? IconData)?.actionButtonPosition?.value.orEmpty() },
        { rewardType }, { adUnitType.isRewardedAd }, { adUnitType.isRewardedAd },
    )
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The tick reposts itself every PROGRESS_INTERVAL_MS until it is removed. It is removed on
     * close, on pause and on any player state other than Playing, Ended or Error.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            onProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /**
     * While this is false, dragIcon ignores touches and lets them through.
     */
    var iconDraggable = false
    /**
     * Set once the user drags the popup. From then on updateIconPosition leaves the popup where it
     * is, until clearUserDraggedPopup is called.
     */
    private var userDraggedPopup = false
    /**
     * The gap between the finger's raw position and the view's margins at ACTION_DOWN. It is null
     * when no press is being tracked.
     */
    private var dragStart: Pair<Float, Float>? = null
    private var dragging = false

    /** The audio has started at least once. */
    var isStarted = false
        private set
    var isFinished = false
        private set
    private var isPaused = false
    /**
     * Counts how many of the three quartile events have been sent (0 to 3). It is never reset, so
     * each quartile is reported at most once.
     */
    private var quartilesReported = 0

    /** Shows the view and, once subclasses have finished their setup, starts the ad. */
    open fun play() {
        // A finish raised by the view ends the unit through the same error path as a player error.
        adView.onFinish = ::finishWithError
        adView.onAdClick = {
            adListener?.onClick(placementId)
            viewModel.adInfo.vast.clickThrough?.let { UrlLauncher.DefaultUrlLauncher().launchUrl(adView.context as Activity, it) }
        }
        adView.onMuteChange = { muted ->
            audioAd.setMuted(muted)
            adListener?.onMute(placementId, muted)
        }
        // The returned boolean decides whether the touch is consumed. See dragIcon.
        adView.setOnTouchListener { _, event -> dragIcon(event) }
        audioAd.onStateChange = ::onPlayerState
        lowVolumePopup.dismissed = { reason ->
            adListener?.onRewardedPopupClosed(placementId, reason)
            // Closed after the popup's own dismiss has finished, so the popup reports its close once.
            if (reason == AdUnit.CloseReason.RewardedPopupTimeout) handler.post { close(reason) }
        }
        lowVolumePopup.dragListener = PopupDragListener { x, y ->
            userDraggedPopup = true
            lowVolumePopup.popUp?.moveTo(x, y)
        }
        (rootView as ViewGroup).addView(adView, FrameLayout.LayoutParams(adView.dp(adView.widthDp), adView.dp(adView.heightDp)))
        audioAd.prepare()
        // begin runs in a later main-thread message instead of inside play, once the view added
        // above is part of the root's hierarchy.
        rootView.post(::begin)
    }

    private fun begin() {
        // If close has already run, for example through a prepare error or a release, begin does
        // nothing.
        if (isFinished) return
        placeView(ViewCompat.getRootWindowInsets(rootView))
        onPageLoaded()
        // Rewarded units hide the icon and show the reward popup, placed by its own position or
        // else the icon's. The audio is not resumed here.
        if (adUnitType.isRewardedAd) {
            adView.visibility = View.INVISIBLE
            lowVolumePopup.show(false, adView, rootView, adView.rewardedData.rewardedPopupPosition ?: adView.placementData.position)
            adListener?.onRewardedPopupAppear(placementId)
        } else if (audioAd.resumePlayer()) {
            adView.resume()
        }
    }

    private fun placeView(insets: WindowInsetsCompat?) {
        val data = adView.placementData
        // A non-negative rectXPx means a stored pixel spot is used as it is. For example, a
        // rectXPx of -1 falls through to the computed position.
        if (data is IconData && data.rectXPx >= 0) {
            moveViewTo(data.rectXPx, data.rectYPx)
        } else {
            // The spot is computed from the root size, the view's size in px, the dp offsets
            // converted to px, the insets and the allowUnsafeZone setting. It returns the left and
            // top margins.
            val spot = positionByAdPosition(
                rootView.width, rootView.height, adView.dp(adView.widthDp), adView.dp(adView.heightDp), data.position,
                data.x.dpToPx(rootView.context), data.y.dpToPx(rootView.context), insets, configManager.appConfig.allowUnsafeZone,
            )
            moveViewTo(spot.first, spot.second)
        }
    }

    private fun moveViewTo(x: Int, y: Int) {
        // The cast assumes the FrameLayout.LayoutParams that play attached.
        adView.layoutParams = (adView.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = x
            topMargin = y
        }
    }

    private fun onPlayerState(stateData: PlayerStateData) {
        when (stateData.state) {
            PlayerState.Playing -> onStarted()
            PlayerState.Ended -> onCompleted()
            // The Error state is expected to carry PlayerErrorData. Another payload would make the
            // cast throw.
            PlayerState.Error -> finishWithError(stateData.stateData as PlayerErrorData)
            else -> handler.removeCallbacks(progressTick)
        }
    }

    private fun onStarted() {
        // Show, impression, Start and the action button happen only on the first Playing. Later
        // Playing states, such as after a resume, only restart the progress tick.
        if (!isStarted) {
            isStarted = true
            adListener?.onShow(placementId)
            tracker.track(VastEvent.Impression)
            adListener?.onImpression(placementId, impressionData())
            tracker.track(VastEvent.Start)
            adView.showActionButton()
        }
        // The tick is removed before it is posted, so repeated Playing states never run two tick
        // chains at once.
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
    }

    private fun onProgress() {
        val duration = audioAd.durationMs
        // An unknown or zero duration skips both progress and quartiles, which also avoids
        // dividing by zero.
        if (duration <= 0) return
        adView.setProgress(audioAd.positionMs, duration)
        // For example, at 5000 of 20000 ms the quartile is 5000*4/20000 = 1, so FirstQuartile goes
        // out. At the end the result would be 4, but it is capped at 3. The loop sends any skipped
        // quartiles in order, so a jump from 0 to 3 sends all three.
        val quartile = (audioAd.positionMs * 4 / duration).toInt().coerceAtMost(3)
        while (quartilesReported < quartile) {
            quartilesReported++
            tracker.track(QUARTILES[quartilesReported - 1])
        }
    }

    private fun onCompleted() {
        // An Ended state that arrives after close is ignored.
        if (isFinished) return
        // A last progress pass sends any quartiles still unsent before Complete.
        onProgress()
        tracker.track(VastEvent.Complete)
        if (adUnitType.isRewardedAd) {
            // Code 0: the ad was audible when it ended.
            val code = if (audioAd.getDeviceVolumePercent() > 0f) 0 else 1
            // The reward is granted only when the mapper returns "granted". Either way the outcome
            // is tracked with its code, and onReward is called only when the reward is granted.
            val granted = AudibilityMapper.map(code, audioAd.isAudibilityCurrentlyEnforced, true) == GRANTED
            val event = if (granted) InternalEventType.INTERNAL_REWARD_GRANTED else InternalEventType.INTERNAL_REWARD_REJECTED
            tracker.track(InternalTelemetryEvent(event, code))
            if (granted) adListener?.onReward(placementId, adView.rewardedData.amount.toFloat())
        }
        // Reached for rewarded and plain units alike after completion.
        close(AdUnit.CloseReason.Other)
    }

    /**
     * eCPM is priced per thousand impressions, so one impression pays pricing / 1000. For example,
     * 2.5 gives 0.0025. customTag is always null here.
     */
    private fun impressionData() = ImpressionData(
        placementType = PlacementTypeMapper.map(adUnitType),
        placementID = placementId,
        sessionID = oblatecSDKParameters.sessionManager.sessionID,
        country = configManager.country,
        transactionID = transactionId,
        payableAmount = viewModel.adInfo.pricing / 1000,
        eCPM = viewModel.adInfo.pricing,
        customTag = null,
    )

    /**
     * Every player error ends the unit with the close reason mapped from that error.
     */
    fun finishWithError(error: PlayerErrorData) = close(CloseReasonMapper.map(error))

    /** Ends the ad once: stops the audio, takes the view and the popup down and reports the reason. */
    fun close(reason: AdUnit.CloseReason) {
        // isFinished is set before anything else, so a close reached again from the popup's
        // dismiss or a later player state returns at once. onClose is reported once per unit.
        if (isFinished) return
        isFinished = true
        handler.removeCallbacks(progressTick)
        audioAd.pausePlayer()
        // The popup dismiss runs inside this close. If it reports a timeout, the posted close
        // later finds isFinished set and returns.
        lowVolumePopup.dismiss(reason)
        (adView.parent as? ViewGroup)?.removeView(adView)
        adListener?.onClose(placementId, reason)
    }

    /**
     * Does nothing when the unit is finished or already paused. Only AdSuspendedByDev hides the
     * view, and it uses GONE.
     */
    fun pause(reason: AdUnit.StateChangeReason) {
        if (isFinished || isPaused) return
        isPaused = true
        handler.removeCallbacks(progressTick)
        audioAd.pausePlayer()
        lowVolumePopup.suspendPopup()
        if (reason == AdUnit.StateChangeReason.AdSuspendedByDev) adView.visibility = View.GONE
        adListener?.onPause(placementId, reason)
    }

    fun resume(reason: AdUnit.StateChangeReason) {
        if (isFinished || !isPaused) return
        isPaused = false
        lowVolumePopup.resumePopup()
        // The audio resumes only when the popup is not showing (a null isShowing counts as not
        // showing), so a rewarded unit whose popup is still up stays silent. onResume is reported
        // either way.
        if (lowVolumePopup.isShowing() != true && audioAd.resumePlayer()) adView.resume()
        adListener?.onResume(placementId, reason)
    }

    /**
     * Reports AdRemovedByDev unless the unit has already closed. It then frees the popup and the
     * audio, and empties the AdPlaybackStateManager slot only if that slot holds this unit.
     */
    fun release() {
        close(AdUnit.CloseReason.AdRemovedByDev)
        lowVolumePopup.release()
        audioAd.release()
        AdPlaybackStateManager.clear(this)
    }

    fun setVisualizationColor(main: Int?, secondaryFrom: Int?, secondaryTo: Int?) =
        adView.setVisualizationColor(main, secondaryFrom, secondaryTo)

    /** Runs the developer's positioning on the main thread. */
    fun applyDeveloperPositioning(block: () -> Unit) {
        // Off the main thread, the block is posted and runs after this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /** Drops a drag the user has under way, so the developer's position stands. */
    fun clearUserDraggedIcon() {
        // With dragStart null, later ACTION_MOVE events return false until the next ACTION_DOWN.
        dragStart = null
        dragging = false
    }

    /**
     * After this, updateIconPosition moves the popup along with the icon again.
     */
    fun clearUserDraggedPopup() {
        userDraggedPopup = false
    }

    /** Moves the icon (offsets in dp) and, unless the user has dragged it, the reward popup with it. */
    fun updateIconPosition(
        position: AdPosition.IconPosition,
        popUpPosition: AdPosition.IconPosition,
        xOffset: Int,
        yOffset: Int,
        insets: WindowInsetsCompat?,
        spotOverride: Pair<Int, Int>? = null,
    ) {
        val allowUnsafeZone = configManager.appConfig.allowUnsafeZone
        // spotOverride skips the computation. Unlike placeView, this uses the view's laid-out
        // width and height.
        val spot = spotOverride ?: positionByAdPosition(
            rootView.width, rootView.height, adView.width, adView.height, position,
            xOffset.dpToPx(rootView.context), yOffset.dpToPx(rootView.context), insets, allowUnsafeZone,
        )
        moveViewTo(spot.first, spot.second)
        if (!userDraggedPopup) {
            lowVolumePopup.popUp?.reposition(rootView.width, rootView.height, popUpPosition, xOffset, yOffset, insets, allowUnsafeZone)
        }
    }

    /** Lets the user drag a draggable icon; on release it reports the nearest corner and its offsets in dp. */
    private fun dragIcon(event: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed, so taps can reach the view's click
        // handling. Banners never drag.
        if (!iconDraggable || adView.placementData.isBanner) return false
        val params = adView.layoutParams as FrameLayout.LayoutParams
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeping the grab offset means the icon stays under the same point of the finger
                // while it moves.
                dragStart = (event.rawX - params.leftMargin) to (event.rawY - params.topMargin)
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val (startX, startY) = dragStart ?: return false
                val x = (event.rawX - startX).roundToInt()
                val y = (event.rawY - startY).roundToInt()
                // Moves shorter than DRAG_SLOP_DP, measured as |dx| + |dy|, do not start a drag.
                // For example, at a density of 2 the slop is 16 px, so a move of 10 + 5 = 15 px is
                // ignored.
                if (!dragging && abs(x - params.leftMargin) + abs(y - params.topMargin) < adView.dp(DRAG_SLOP_DP)) return false
                dragging = true
                // When no safe insets can be computed, SafeInsets.NONE is used instead.
                val safe = computeSafeInsets(rootView.width, rootView.height, ViewCompat.getRootWindowInsets(rootView),
                    configManager.appConfig.allowUnsafeZone, rootView) ?: SafeInsets.NONE
                // The icon's top-left is clamped so the icon stays inside the root minus the safe
                // insets.
                val (clampedX, clampedY) = clampIconPosition(x, y, adView.width, adView.height, rootView.width, rootView.height, safe)
                moveViewTo(clampedX, clampedY)
            }
            // A release without a drag falls through to return false, so it still counts as a tap.
            MotionEvent.ACTION_UP -> if (dragging) {
                dragging = false
                val drop = iconDropPosition(params.leftMargin, params.topMargin, adView.width, adView.height, rootView.width, rootView.height)
                // Pixel offsets are turned into dp by dividing by the scale and rounding. For
                // example, 45 px at scale 3 gives 15 dp.
                val scale = adView.densityPixelsToPixelScale
                adListener?.onIconPositionChange(
                    placementId, drop.position, (drop.xOffsetPx / scale).roundToInt(), (drop.yOffsetPx / scale).roundToInt(),
                )
                // The release after a drag is consumed, so no click follows it.
                return true
            }
        }
        // Moves are consumed only while a drag is under way.
        return dragging
    }

    /**
     * GRANTED must match the string the AudibilityMapper returns for a granted reward. QUARTILES
     * lists the events in the order onProgress sends them.
     */
    private companion object {
        const val PROGRESS_INTERVAL_MS = 100L
        const val DRAG_SLOP_DP = 8
        const val GRANTED = "granted"
        val QUARTILES = listOf(VastEvent.FirstQuartile, VastEvent.Midpoint, VastEvent.ThirdQuartile)
    }
}
