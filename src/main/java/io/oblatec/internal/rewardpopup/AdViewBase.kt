/*
 * Builds the common frame of the audio ad views and updates it from playback. setProgress moves
 * the progress bar and the wave bar. The action button either finishes the ad with a user-close
 * code through onFinish, or toggles a mute flag reported through onMuteChange. A click anywhere
 * else goes to onAdClick. Subclasses supply widthDp and heightDp, which are read while this base
 * class is still being constructed. The handler properties start as no-ops, and the ad unit
 * assigns them after the view exists.
 */
package io.oblatec.internal.rewardpopup

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.countdown.DensityUtils
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.placement.PlacementData
import io.oblatec.sdk.internal.data.placement.RewardedAdData
import kotlin.math.abs
import kotlin.math.sin

/**
 * Base of the audio ad views: the audio-only animation (a wave bar of the main colour on a
 * background gradient), the progress bar, the "AD" mark and the action button (close or mute).
 * The ad unit that shows the view sets the handlers below.
 */
internal abstract class AdViewBase<T : PlacementData>(
    context: Context,
    val placementData: T,
    val rewardedData: RewardedAdData,
) : FrameLayout(context) {
    @Suppress("ClassName")
    object defaults {
        /** Alpha (0-255) of the "AD" mark's background. */
        const val AD_MARK_TRANSPARENCY = 153
    }

    /**
     * This must be declared before the init block, because dp() reads it while the children are
     * being added.
     */
    val densityPixelsToPixelScale: Float = DensityUtils.getDeviceDensityPixelScale(context)

    /** The view's size in dp. */
    abstract val widthDp: Int
    abstract val heightDp: Int

    /**
     * Until the ad unit replaces them, these no-op handlers silently drop finish, click and mute
     * events.
     */
    var onFinish: (PlayerErrorData) -> Unit = {}
    var onAdClick: () -> Unit = {}
    var onMuteChange: (Boolean) -> Unit = {}

    private val background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.DKGRAY, Color.BLACK))
    /**
     * The wave starts white. setVisualizationColor replaces this colour only when it is given a
     * main colour.
     */
    internal val wave = View(context).apply { setBackgroundColor(Color.WHITE) }
    internal val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        // A scale of 1000 gives tenth-of-a-percent steps. setProgress maps positions onto it.
        max = PROGRESS_MAX
        progressTintList = ColorStateList.valueOf(placementData.progressBarColor)
    }
    internal val actionButton = TextView(context).apply {
        visibility = View.GONE
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(defaults.AD_MARK_TRANSPARENCY, 0, 0, 0))
        // The label is chosen once, at construction. A Mute button later switches between "Mute"
        // and "Unmute" in the click handler.
        text = if (placementData.actionButtonType == AdUnit.ActionButtonType.Close) "X" else "Mute"
    }
    /**
     * This is the view's own toggle state. It starts unmuted and changes only through the action
     * button.
     */
    private var muted = false

    init {
        setBackground(background)
        // The wave is a third of the view's height, using integer division: for a 50 dp banner, 50
        // / 3 = 16 dp. heightDp is an override read during base construction. The shown subclasses
        // compute it from a constant or from placementData, and both are available by this point.
        addView(wave, LayoutParams(LayoutParams.MATCH_PARENT, dp(heightDp / 3), Gravity.CENTER))
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(4), Gravity.BOTTOM))
        addView(TextView(context).apply {
            text = "AD"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(defaults.AD_MARK_TRANSPARENCY, 0, 0, 0))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.LEFT))
        addView(actionButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT))
        // With Close, this finishes through onFinish with code 8012. Otherwise it flips the mute
        // flag and reports the new state.
        actionButton.setDebounceClickListener {
            if (placementData.actionButtonType == AdUnit.ActionButtonType.Close) {
                finishWithError(PlayerErrorData(USER_CLOSE))
            } else {
                muted = !muted
                actionButton.text = if (muted) "Unmute" else "Mute"
                onMuteChange(muted)
            }
        }
        // Clicks on the view outside the action button also go through the half-second debounce.
        setDebounceClickListener { onAdClick() }
    }

    fun dp(value: Int): Int = DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, value)

    fun setVisualizationColor(main: Int?, secondaryFrom: Int?, secondaryTo: Int?) {
        main?.let { wave.setBackgroundColor(it) }
        // Each gradient end falls back separately to its default. A null main colour leaves the
        // wave as it is.
        background.colors = intArrayOf(secondaryFrom ?: Color.DKGRAY, secondaryTo ?: Color.BLACK)
    }

    /** Moves the progress bar and the wave with the playback position. */
    fun setProgress(positionMs: Long, durationMs: Long) {
        // The zero-duration guard avoids dividing by zero. The Long multiplication happens before
        // the division, so a position of 15000 ms in a 30000 ms ad gives 15000 * 1000 / 30000 =
        // 500.
        if (durationMs > 0) progressBar.progress = (positionMs * PROGRESS_MAX / durationMs).toInt()
        // The scale swings between 0.3 and 1.0. The sine argument is positionMs / 150 radians, so
        // |sin| repeats about every 471 ms (π × 150).
        wave.scaleY = 0.3f + 0.7f * abs(sin(positionMs / WAVE_PERIOD_MS)).toFloat()
    }

    /** Shows the action button once its delay has passed. */
    fun showActionButton() {
        // The delay is counted from this call and posted on the view's handler. A delay of 0 shows
        // the button on the next pass of the message loop.
        postDelayed({ actionButton.visibility = View.VISIBLE }, placementData.actionButtonDelayMillis.toLong())
    }

    fun finishWithError(error: PlayerErrorData) = onFinish(error)

    fun resume() {
        visibility = View.VISIBLE
    }

    internal companion object {
        /**
         * PROGRESS_MAX is the progress bar's full scale. USER_CLOSE is the code the Close button
         * reports, one of the same 80xx codes that AdUnit uses.
         */
        const val PROGRESS_MAX = 1000
        const val WAVE_PERIOD_MS = 150.0
        const val USER_CLOSE = 8012
    }
}
