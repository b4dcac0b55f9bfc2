/*
 * Holds the developer's icon, banner and rewarded-popup position settings in one
 * AudioAdPositionData and applies them to live ad views and to new ones. Each setter writes
 * positionData first, then changes the live ad unit's view only when one exists and its placement
 * type matches. The view factories read the same positionData later. Rect placement turns
 * fractions of the game view into an IconPlacement through gameViewBasis and computeIconRect, then
 * writes the pixel spot and matching bottom-left dp offsets back into positionData with
 * applyPlacementToIcon.
 */
package io.oblatec.internal.audioplayer

import androidx.core.view.ViewCompat
import io.oblatec.internal.config.ConfigColorValue
import io.oblatec.internal.config.UserColorValue
import io.oblatec.internal.countdown.DensityUtils
import io.oblatec.internal.countdown.doOnApplyWindowInsets
import io.oblatec.internal.countdown.reposition
import io.oblatec.internal.rewardpopup.BannerAdView
import io.oblatec.internal.rewardpopup.IconAdView
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.data.AudioAdPositionData
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.placement.BannerData
import io.oblatec.sdk.internal.data.placement.IconData
import io.oblatec.sdk.internal.data.placement.RewardedAdData
import kotlin.math.roundToInt
import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Manages icon and popup/banner positioning for the SDK.
 *
 * Owns [AudioAdPositionData] and all logic that reads/writes icon placement,
 * banner position and popup position state, resolves placements to pixel
 * coordinates and creates the icon and banner views.
 */
internal class AdIconPositioner {

    /**
     * Holds all position settings — icon drag state, position prefs,
     * rewarded popup state, icon rect fractions, etc.
     */
    internal var positionData = AudioAdPositionData()

    // ---- Position setters ----

    /** Allows the developer to set the banner position. */
    fun setBannerPosition(pos: AdPosition.BannerPosition) {
        // Only stored here; the value takes effect when createBannerView next builds a banner.
        positionData.bannerPosition = pos
    }

    /**
     * Allows the developer to set the default Icon action button position.
     * If not set a default [AdUnit.ActionButtonPosition] will be used.
     *
     * The [setByUser] flag distinguishes values set by the user ([UserColorValue], the default)
     * from config values ([ConfigColorValue]).
     */
    fun setIconActionButtonPosition(
        adUnit: AdUnit,
        actionButtonPosition: AdUnit.ActionButtonPosition?,
        setByUser: Boolean = true
    ) {
        // A null position is stored too, so getEffectiveActionButtonPosition falls back to its
        // default supplier.
        positionData.iconActionButtonPosition = if (setByUser) {
            UserColorValue(actionButtonPosition)
        } else {
            ConfigColorValue(actionButtonPosition)
        }
        // Only a live non-rewarded icon ad is updated at once; all other cases rely on the stored
        // value at the next createIconView.
        if (adUnit.adRequestType.isIconAd && !adUnit.adRequestType.isRewardedAd && actionButtonPosition != null) {
            (adUnit.adUnit?.adView as? IconAdView)?.setActionButtonPosition(actionButtonPosition)
        }
    }

    /** Allows the developer to set the desired popup position for rewarded icon ads. */
    fun setRewardedPopupIconPosition(
        adUnit: AdUnit,
        pos: AdPosition.IconPosition,
        xOffset: Int = 0,
        yOffset: Int = 0,
        allowUnsafeZone: Boolean
    ) {
        // Stored for every ad type, so a later rewarded icon unit and getPopupPosition see these
        // values even when nothing is live now.
        positionData.rewardedIconPopupPosition = pos
        positionData.rewardedPopupXOffset = xOffset
        positionData.rewardedPopupYOffset = yOffset
        // The live popup is moved only for a rewarded audio icon ad; if adUnit.adUnit or its popup
        // is null, only the stored values change.
        if (adUnit.adRequestType == InternalPlacementType.RewardedAudioIconAd) {
            adUnit.adUnit?.let { base ->
                base.applyDeveloperPositioning {
                    // The user-dragged popup state is cleared before the reposition is applied
                    // inside applyDeveloperPositioning.
                    base.clearUserDraggedPopup()
                    base.lowVolumePopup.popUp?.let { popUp ->
                        popUp.reposition(
                            base.rootView.width, base.rootView.height,
                            pos, xOffset, yOffset,
                            ViewCompat.getRootWindowInsets(base.rootView),
                            allowUnsafeZone = allowUnsafeZone
                        )
                    }
                }
            }
            // Runs whenever the type matches, even when adUnit.adUnit is null and no popup was
            // moved.
            adUnit.rewardedData.rewardedPopupPosition = pos
        }
    }

    /** Allows the developer to set the desired popup position for rewarded banner ads. */
    fun setRewardedPopupBannerPosition(adUnit: AdUnit, pos: AdPosition.BannerPosition) {
        // Stored for every ad type; getPopupPosition returns it for the BannerPopUp type.
        positionData.rewardedBannerPopupPosition = pos
        // Unlike the icon popup, this move runs without applyDeveloperPositioning or clearing a
        // dragged popup, using zero offsets and false for the last argument.
        if (adUnit.adRequestType == InternalPlacementType.RewardedAudioBannerAd) {
            adUnit.adUnit?.let { base ->
                base.lowVolumePopup.popUp?.reposition(
                    base.rootView.width, base.rootView.height,
                    pos, 0, 0, ViewCompat.getRootWindowInsets(base.rootView), false
                )
            }
            adUnit.rewardedData.rewardedPopupPosition = pos
        }
    }

    // ---- Icon Placement ----

    /** Allows the developer to place the icon inside a rect given as fractions of the game view. */
    fun applyIconRect(
        adUnit: AdUnit,
        leftFrac: Float,
        bottomFrac: Float,
        rightFrac: Float,
        topFrac: Float,
        iconPositionOrdinal: Int,
        draggable: Boolean = false
    ) {
        // Saves the rect so reapplyIconRect and computeAndApplyIconRect can recompute it later.
        positionData.iconDraggable = draggable
        positionData.iconRectLeftFrac = leftFrac
        positionData.iconRectBottomFrac = bottomFrac
        positionData.iconRectRightFrac = rightFrac
        positionData.iconRectTopFrac = topFrac
        positionData.iconRectPositionOrdinal = iconPositionOrdinal
        // This flag switches createIconView, reapplyIconRect and computeAndApplyIconRect to rect
        // mode; applyIconPosition clears it.
        positionData.hasIconRectFractions = true
        // Pixel coordinates stay unresolved until the placement is computed.
        positionData.iconRectXPx = -1
        // -1 means unresolved, so an icon built before placement is computed gets -1 coordinates.
        positionData.iconRectYPx = -1

        adUnit.adUnit?.let { base ->
            base.applyDeveloperPositioning {
                base.iconDraggable = draggable
                base.clearUserDraggedIcon()
                base.rootView.let { root ->
                    if (root.width > 0 && root.height > 0) {
                        applyIconRectToBase(adUnit, base)
                    } else {
                        root.post { applyIconRectToBase(adUnit, base) }
                    }
                }
            }
        }
    }

    /**
     * Sets the icon position by directly specifying offsets.
     * This disables the rect-based placement — the developer is solely responsible for choosing
     * reasonable offsets to keep the icon accessible to the user.
     */
    fun applyIconPosition(
        adUnit: AdUnit,
        pos: AdPosition.IconPosition,
        x: Int,
        y: Int,
        draggable: Boolean = false
    ) {
        // Leaves rect mode, so stored rect pixels are ignored and reapply calls do nothing until
        // applyIconRect runs again.
        positionData.iconDraggable = draggable
        positionData.iconPosition = pos
        positionData.iconXOffset = x
        positionData.iconYOffset = y
        positionData.hasIconRectFractions = false
        adUnit.adUnit?.let { base ->
            base.applyDeveloperPositioning {
                base.iconDraggable = draggable
                base.clearUserDraggedIcon()
                base.rootView.doOnApplyWindowInsets { _, insets ->
                    val popUpPosition = positionData.rewardedIconPopupPosition ?: pos
                    base.updateIconPosition(pos, popUpPosition, x, y, insets)
                }
            }
        }
    }

    /**
     * Computes the icon placement from the stored fractions and applies it to the
     * icon view of [base], updating the icon size of [adUnit].
     */
    fun applyIconRectToBase(adUnit: AdUnit, base: AdUnitBase<*>) {
        // Takes effect only when the root has a size and the rect is non-empty; otherwise it
        // returns before changing positionData or the view.
        val root = base.rootView
        // Compute the placement using the current position data.
        val placement = computeRectPlacement(root) ?: return
        // Sync the resolved pixel coordinates and offsets back to positionData.
        applyPlacementToIcon(placement, root)
        adUnit.iconSize = placement.sizeDp
        // BottomLeft is passed because applyPlacementToIcon has just turned the placement into
        // bottom-left offsets; spotOverride carries the exact pixel spot and no insets are passed.
        val popUpPosition = positionData.rewardedIconPopupPosition ?: AdPosition.IconPosition.BottomLeft
        // Update the live view.
        base.updateIconPosition(
            AdPosition.IconPosition.BottomLeft,
            popUpPosition,
            positionData.iconXOffset,
            positionData.iconYOffset,
            null,
            spotOverride = placement.xPx to placement.yPx
        )
    }

    /**
     * Computes the icon placement from the stored fractions.
     * Returns null when the root view has no valid size yet or the rect is empty.
     */
    internal fun computeRectPlacement(rootView: View): IconPlacement? {
        // A view that is not laid out yet yields null, so callers can skip or retry later.
        if (rootView.width <= 0 || rootView.height <= 0) return null
        // Window-relative bounds of the game view, so the fractions are relative to the game
        // content, not the full screen.
        val basis = gameViewBasis(rootView)
        val density = DensityUtils.getDeviceDensityPixelScale(rootView.context)
        return computeIconRect(
            gameBasis = basis,
            dpiScale = density,
            left = positionData.iconRectLeftFrac,
            bottom = positionData.iconRectBottomFrac,
            right = positionData.iconRectRightFrac,
            top = positionData.iconRectTopFrac,
            iconPositionOrdinal = positionData.iconRectPositionOrdinal
        )
    }

    /**
     * Returns the bounds of the game's view: the first child of the content view
     * (or the content view itself) when it is laid out, else the whole root view.
     */
    internal fun gameViewBasis(rootView: View): ViewBounds {
        // The content view's first child is taken as the game view; if content is not a ViewGroup
        // or has no children, content itself is used.
        val content: View? = rootView.findViewById(android.R.id.content)
        val view = (content as? ViewGroup)?.getChildAt(0) ?: content
        // A view with zero width or height is skipped so the fractions never scale against an
        // empty area.
        if (view != null && view.width > 0 && view.height > 0) {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            return ViewBounds(location[0], location[1], view.width, view.height)
        }
        // Fallback: the root's own size at origin 0,0.
        return ViewBounds(0, 0, rootView.width, rootView.height)
    }

    /**
     * Re-applies the current iconRect fractions to the ad unit's icon view.
     */
    fun reapplyIconRect(adUnit: AdUnit) {
        // Does nothing after applyIconPosition, since that clears the rect flag.
        if (positionData.hasIconRectFractions) {
            adUnit.adUnit?.let { base ->
                applyIconRectToBase(adUnit, base)
            }
        }
    }

    /**
     * Re-computes the icon placement from the stored fractions using the activity's
     * root view, stores it in positionData and updates the icon size of [adUnit].
     */
    fun computeAndApplyIconRect(activity: Activity, adUnit: AdUnit) {
        if (positionData.hasIconRectFractions) {
            // Measures against the activity's decor root instead of the ad unit's root view, and
            // only updates stored data and iconSize, not a live view.
            val root = activity.window.decorView.rootView
            val placement = computeRectPlacement(root) ?: return
            applyPlacementToIcon(placement, root)
            adUnit.iconSize = placement.sizeDp
        }
    }

    // ---- View Creation ----
    // These methods create views from positionData and the given parameters.

    /**
     * Creates an IconAdView from the current positionData and the provided parameters.
     * Uses the resolved rect pixel coordinates when rect fractions are set.
     */
    fun createIconView(
        activity: Activity,
        sizeIcon: Int,
        progressBarColor: Int,
        actionButtonType: AdUnit.ActionButtonType,
        actionButtonDelayMillis: Float,
        rewardedData: RewardedAdData,
        actionButtonCountdownSeconds: Int?
    ): IconAdView {
        // Arguments are positional: offsets and size, colours and timing, window flags, action
        // button position, countdown, a false flag, then rect pixels or -1.
        val data = IconData(
            positionData.iconPosition,
            positionData.iconXOffset,
            positionData.iconYOffset,
            sizeIcon,
            progressBarColor,
            actionButtonType,
            actionButtonDelayMillis,
            activity.window.attributes.flags,
            getEffectiveActionButtonPosition {
                // With no stored position, the mute button defaults to the top right and every
                // other type to the top left.
                if (actionButtonType == AdUnit.ActionButtonType.Mute) {
                    AdUnit.ActionButtonPosition.TopRight
                } else {
                    AdUnit.ActionButtonPosition.TopLeft
                }
            },
            actionButtonCountdownSeconds,
            false,
            if (positionData.hasIconRectFractions) positionData.iconRectXPx else -1,
            if (positionData.hasIconRectFractions) positionData.iconRectYPx else -1
        )
        return IconAdView(activity, data, rewardedData)
    }

    /**
     * Creates a BannerAdView from the current positionData and the provided parameters.
     * The offset and size fields are not used for banners (set to 0).
     */
    fun createBannerView(
        activity: Activity,
        progressBarColor: Int,
        actionButtonType: AdUnit.ActionButtonType,
        actionButtonDelayMillis: Float,
        windowFlags: Int,
        rewardedData: RewardedAdData
    ): BannerAdView {
        // The three zeros fill the offset and size slots that banners do not use; the final true
        // sets the flag createIconView passes as false.
        val data = BannerData(
            positionData.bannerPosition,
            0,
            0,
            0,
            progressBarColor,
            actionButtonType,
            actionButtonDelayMillis,
            windowFlags,
            true
        )
        return BannerAdView(activity, data, rewardedData)
    }

    /**
     * Returns the popup position for the given popup type.
     */
    fun getPopupPosition(rewardedPopUpType: AdUnit.PopUpType?): AdPosition? {
        // A null popup type gives the icon popup position; either result is null if its setter was
        // never called.
        return if (rewardedPopUpType == AdUnit.PopUpType.BannerPopUp) {
            positionData.rewardedBannerPopupPosition
        } else {
            positionData.rewardedIconPopupPosition
        }
    }

    /**
     * Returns the stored action button position, falling back to the provided [defaultSupplier].
     */
    fun getEffectiveActionButtonPosition(
        defaultSupplier: () -> AdUnit.ActionButtonPosition
    ): AdUnit.ActionButtonPosition {
        // The stored wrapper keeps the value whether it came from the user or from config; the
        // supplier runs only when that value is null.
        return positionData.iconActionButtonPosition.value ?: defaultSupplier()
    }

    /**
     * Syncs the computed placement's pixel coordinates and the matching dp offsets
     * (from the bottom-left corner) back to positionData.
     */
    fun applyPlacementToIcon(placement: IconPlacement, rootView: View) {
        val density = DensityUtils.getDeviceDensityPixelScale(rootView.context)
        // A rect placement is always stored as a bottom-left anchor, whatever corner the rect
        // ordinal chose.
        positionData.iconPosition = AdPosition.IconPosition.BottomLeft
        positionData.iconRectXPx = placement.xPx
        positionData.iconRectYPx = placement.yPx
        // With density 2 and xPx 100 the x offset is 50dp.
        positionData.iconXOffset = (placement.xPx / density).roundToInt()
        // The distance from the icon's bottom edge to the root's bottom edge, in dp: root height
        // 2000, yPx 1600, sizePx 200 and density 2 give 100dp.
        positionData.iconYOffset = ((rootView.height - placement.yPx - placement.sizePx) / density).roundToInt()
    }

    /**
     * Resolves a fractional rect into a pixel icon placement, returning null if
     * the rect has zero width or height.
     *
     * The icon size is the largest of 120dp down to 70dp (in 5dp steps) that fits
     * within the rect, or 70dp if none fits.
     *
     * @param gameBasis bounds of the game's view.
     * @param dpiScale dp-to-pixel density scale.
     * @param left icon position fractions.
     * @param bottom icon position fractions.
     * @param right icon position fractions.
     * @param top icon position fractions.
     * @param iconPositionOrdinal one of [AdPosition.IconPosition] ordinal to position the icon in the allocated rect.
     */
    fun computeIconRect(
        gameBasis: ViewBounds,
        dpiScale: Float,
        left: Float,
        bottom: Float,
        right: Float,
        top: Float,
        iconPositionOrdinal: Int
    ): IconPlacement? {
        // Horizontal fractions run left to right across the game width.
        val rectLeft = gameBasis.left + left * gameBasis.width
        val rectRight = gameBasis.left + right * gameBasis.width
        // Vertical fractions count from the bottom, so 1 is the top edge: height 2000 and top 0.2
        // put rectTop at 1600 above the basis top.
        val rectTop = gameBasis.top + (1f - top) * gameBasis.height
        val rectBottom = gameBasis.top + (1f - bottom) * gameBasis.height
        val rectWidth = rectRight - rectLeft
        val rectHeight = rectBottom - rectTop
        // Returns null when right is not greater than left or top is not greater than bottom.
        if (rectWidth <= 0f || rectHeight <= 0f) return null

        // Determine icon position from ordinal
        val icPos = AdPosition.IconPosition.entries.getOrElse(iconPositionOrdinal) {
            AdPosition.IconPosition.BottomLeft
        }

        // Step down from the largest size in 5dp steps until the icon fits in the rect.
        val maxSize = 120
        val minSize = 70
        // If even 70dp does not fit, 70dp is still used, so the icon can reach past the rect.
        var bestSize = minSize
        // For a 200 by 200 px rect at density 2, 120 to 105dp are too big (240 to 210 px) and
        // 100dp (200 px) is the first that fits.
        for (size in maxSize downTo minSize step 5) {
            val candidateSide = size * dpiScale
            if (candidateSide <= rectWidth && candidateSide <= rectHeight) {
                bestSize = size
                break
            }
        }
        // Continuing that case, sizePx is 200.
        val sizePx = bestSize * dpiScale
        // Each anchor aligns the icon square to that edge or centre of the rect; BottomLeft with
        // rectLeft 100 and rectBottom 1800 gives 100, 1600.
        val (xPos, yPos) = when (icPos) {
            AdPosition.IconPosition.BottomLeft ->
                rectLeft to rectBottom - sizePx
            AdPosition.IconPosition.BottomRight ->
                rectRight - sizePx to rectBottom - sizePx
            AdPosition.IconPosition.BottomCenter ->
                rectLeft + (rectWidth - sizePx) / 2f to rectBottom - sizePx
            AdPosition.IconPosition.TopLeft ->
                rectLeft to rectTop
            AdPosition.IconPosition.TopRight ->
                rectRight - sizePx to rectTop
            AdPosition.IconPosition.TopCenter ->
                rectLeft + (rectWidth - sizePx) / 2f to rectTop
            AdPosition.IconPosition.CenterLeft ->
                rectLeft to rectTop + (rectHeight - sizePx) / 2f
            AdPosition.IconPosition.CenterRight ->
                rectRight - sizePx to rectTop + (rectHeight - sizePx) / 2f
            AdPosition.IconPosition.Centered ->
                rectLeft + (rectWidth - sizePx) / 2f to rectTop + (rectHeight - sizePx) / 2f
        }
        // Pixel values are rounded to whole pixels while the dp size stays exact, so a 100 by 200
        // px result becomes IconPlacement(100, 1600, 200, 100).
        return IconPlacement(xPos.roundToInt(), yPos.roundToInt(), sizePx.roundToInt(), bestSize)
    }

    companion object
}
