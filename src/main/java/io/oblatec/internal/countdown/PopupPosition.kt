/*
 * Works out where an ad popup or icon sits inside its parent, then moves a PopupWindow there.
 * computeSafeInsets turns window insets into the margins the popup must keep clear of.
 * positionByAdPosition uses those margins to turn an AdPosition plus offsets into a top-left pixel
 * coordinate. reposition and moveTo measure the popup's content and then call PopupWindow.update
 * with a coordinate. For a dragged icon, iconDropPosition maps a drop point to its nearest corner
 * and edge distances, and clampIconPosition keeps a point inside the safe area.
 */
package io.oblatec.internal.countdown

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.AdPosition

/**
 * Returns the popup's top-left corner in parent pixels. An x offset moves the popup away from the
 * left edge in the left and center columns, and away from the right edge in the right column. A
 * positive y offset moves it down from the top, up from the bottom, and up in the center row.
 * Banner positions ignore both offsets.
 */
@Suppress("LongParameterList")
internal fun positionByAdPosition(
    parentWidth: Int,
    parentHeight: Int,
    childWidth: Int,
    childHeight: Int,
    adPosition: AdPosition,
    xOffset: Int = 0,
    yOffset: Int = 0,
    insets: WindowInsetsCompat? = null,
    allowUnsafeZone: Boolean = false,
    rootView: View? = null,
): Pair<Int, Int> {
    // Only a negative inset gives null. A null insets argument counts as zero insets and still
    // takes the normal path.
    val safe = computeSafeInsets(parentWidth, parentHeight, insets, allowUnsafeZone, rootView)
    // The fallback centers the child: a 1080x1920 parent with a 200x100 child gives (440, 910).
    if (safe == null) {
        return (parentWidth - childWidth) / 2 to
            (parentHeight - childHeight) / 2
    }

    val isLandscape = parentWidth > parentHeight
    AppLog.info("Orientation: ${if (isLandscape) "Landscape" else "Portrait"}")

    val l = safe.left
    val t = safe.top
    val r = safe.right
    val b = safe.bottom
    val excludedLeft = safe.excludedLeft
    val excludedRight = safe.excludedRight

    // This is the space left after the safe insets, and center placements split it evenly:
    // parentWidth 1080, l 0, r 0 and child 200 give x 440 plus xOffset.
    val freeWidth = parentWidth - l - r
    val freeHeight = parentHeight - t - b

    // In landscape, computeSafeInsets zeroes the inset of any excluded side. The left cases
    // therefore add excludedLeft to the offset, and the right cases add excludedRight to x. When
    // no side is excluded both values are 0 and change nothing.
    val (xPos, yPos) = when (adPosition) {
        // -- TOP --
        AdPosition.IconPosition.TopLeft
        -> {
            // In landscape the excluded left inset is added to the offset
            val x = maxLeftOffset(l, if (isLandscape) excludedLeft + xOffset else xOffset)
            val y = maxTopOffset(t, yOffset)
            x to y
        }

        AdPosition.IconPosition.TopCenter
        -> {
            val x = l + (freeWidth - childWidth) / 2 + xOffset
            val yLimited = maxTopOffset(t, yOffset)
            x to yLimited
        }

        AdPosition.IconPosition.TopRight
        -> {
            // In landscape the excluded right inset is added to the position
            val xLimited = maxRightOffset(r, xOffset)
            // For example, in portrait with parentWidth 1080, r 0, xOffset 24 and child 200, x is
            // 856.
            val x = parentWidth - xLimited - childWidth + if (isLandscape) excludedRight else 0
            val y = maxTopOffset(t, yOffset)
            x to y
        }

        // -- CENTER --
        AdPosition.IconPosition.CenterLeft
        -> {
            val x = maxLeftOffset(l, if (isLandscape) excludedLeft + xOffset else xOffset)
            val y = t + (freeHeight - childHeight) / 2 - yOffset
            x to y
        }

        AdPosition.IconPosition.Centered
        -> {
            val x = l + (freeWidth - childWidth) / 2 + xOffset
            val y = t + (freeHeight - childHeight) / 2 - yOffset
            x to y
        }

        AdPosition.IconPosition.CenterRight
        -> {
            val xLimited = maxRightOffset(r, xOffset)
            val x = parentWidth - xLimited - childWidth + if (isLandscape) excludedRight else 0
            val y = t + (freeHeight - childHeight) / 2 - yOffset
            x to y
        }

        // -- BOTTOM --
        AdPosition.IconPosition.BottomLeft
        -> {
            val x = maxLeftOffset(l, if (isLandscape) excludedLeft + xOffset else xOffset)
            // Bottom rows anchor the child's bottom edge: parentHeight 1920, b 48, yOffset 20 and
            // child 100 give y 1772.
            val y = parentHeight - maxBottomOffset(b, yOffset) - childHeight
            x to y
        }

        AdPosition.IconPosition.BottomCenter
        -> {
            val x = l + (freeWidth - childWidth) / 2 + xOffset
            val y = parentHeight - maxBottomOffset(b, yOffset) - childHeight
            x to y
        }

        AdPosition.IconPosition.BottomRight
        -> {
            val xLimited = maxRightOffset(r, xOffset)
            val x = parentWidth - xLimited - childWidth + if (isLandscape) excludedRight else 0
            val y = parentHeight - maxBottomOffset(b, yOffset) - childHeight
            x to y
        }

        // -- BANNER --
        AdPosition.BannerPosition.TopCenter
        -> l + (freeWidth - childWidth) / 2 to t

        // Banners sit flush against the top or bottom safe inset and are centered horizontally.
        AdPosition.BannerPosition.BottomCenter
        -> l + (freeWidth - childWidth) / 2 to parentHeight - b - childHeight
    }

    // coerceAtLeast(0) stops the upper bound from going below 0 when the child is larger than the
    // parent, because coerceIn would throw in that case; such a child is pinned to 0.
    val clampedX = xPos.coerceIn(0, (parentWidth - childWidth).coerceAtLeast(0))
    val clampedY = yPos.coerceIn(0, (parentHeight - childHeight).coerceAtLeast(0))

    return clampedX to clampedY
}

/**
 * Builds the margins to keep clear from the combined system-bar and display-cutout insets. When
 * rootView is given, it compares the parent against the display's real size. A side whose inset
 * already lies outside the parent is then zeroed. In landscape, that inset is kept as excludedLeft
 * or excludedRight so positionByAdPosition can add it back.
 */
@Suppress("LongParameterList")
internal fun computeSafeInsets(
    parentWidth: Int,
    parentHeight: Int,
    insets: WindowInsetsCompat?,
    allowUnsafeZone: Boolean,
    rootView: View?,
): SafeInsets? {
    val systemInsets = insets?.getInsets(
        WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout(),
    ) ?: Insets.NONE
    var l = systemInsets.left
    var t = systemInsets.top
    var r = systemInsets.right
    var b = systemInsets.bottom

    // Any negative side makes the result null, and positionByAdPosition then just centers the
    // child.
    if (l < 0 || t < 0 || r < 0 || b < 0) {
        return null
    }

    // Excluded area = side insets that already lie outside the parent in landscape
    val isLandscape = parentWidth > parentHeight
    var excludedLeft = 0
    var excludedRight = 0

    // Without a rootView no side is excluded, and reposition never passes one.
    rootView?.let { rv ->
        val metrics = DisplayMetrics().apply {
            // If the view has no display the metrics stay 0, so for a positive parent size the
            // checks below fail and nothing is excluded.
            rv.display?.getRealMetrics(this)
        }
        val realW = metrics.widthPixels
        val realH = metrics.heightPixels

        if (isLandscape) {
            // horizontal exclusions are removed from the left and right
            if (l > 0 && parentWidth <= realW - l) {
                // For example, with real width 2400, left inset 100 and parentWidth 2300, the
                // parent already stops short of the inset. l therefore moves to excludedLeft and
                // becomes 0.
                excludedLeft = l
                l = 0
            }
            if (r > 0 && parentWidth <= realW - r) {
                excludedRight = r
                r = 0
            }
        } else {
            // vertical exclusions are removed from top or bottom
            if (t > 0 && parentHeight <= realH - t) {
                // Top and bottom exclusions are only dropped, not recorded.
                t = 0
            }
            if (b > 0 && parentHeight <= realH - b) {
                b = 0
            }
        }
    }

    // This clears all four insets but leaves the excluded values, so the landscape shifts still
    // apply.
    if (allowUnsafeZone) {
        l = 0
        t = 0
        r = 0
        b = 0
    }

    return SafeInsets(l, t, r, b, excludedLeft, excludedRight)
}

// Lets the popup window draw into the display cutout area on the short edges
fun PopupWindow.applyCutoutModeShortEdges() {
    // layoutInDisplayCutoutMode exists only from API 28, so older devices are left untouched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val rootView = contentView?.rootView ?: return
        val params = rootView.layoutParams as? WindowManager.LayoutParams
        // The window update is skipped when the mode is already set or when the root view's params
        // are not window layout params.
        if (params != null &&
            params.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        ) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            try {
                val windowManager = contentView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.updateViewLayout(rootView, params)
            } catch (e: Exception) {
                AppLog.warn(e, "Unable to apply cutout mode to popup window")
            }
        }
    }
}

/**
 * Moves the popup to absolute coordinates without any inset logic, and does nothing while the
 * content view is detached. Before the popup is first shown, it measures the content unconstrained
 * and stores that natural size as the popup size.
 */
fun PopupWindow.moveTo(
    x: Int,
    y: Int,
) {
    if (!contentView.isAttachedToWindow) return
    if (!isShowing) {
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        width = contentView.measuredWidth
        height = contentView.measuredHeight
    }

    // A width or height of 0 or below, such as WRAP_CONTENT, falls back to the measured size.
    val w = if (width > 0) width else contentView.measuredWidth
    val h = if (height > 0) height else contentView.measuredHeight
    update(x, y, w, h)
}

/**
 * Each of the max offset helpers returns the larger of inset and offset, so an offset cannot place
 * the child inside the inset: inset 48 with offset 16 gives 48, and with offset 80 gives 80.
 */
internal fun maxLeftOffset(left: Int, xOffset: Int): Int = left.coerceAtLeast(xOffset)

internal fun maxRightOffset(right: Int, xOffset: Int): Int = right.coerceAtLeast(xOffset)

internal fun maxTopOffset(
    top: Int,
    yOffset: Int,
): Int = top.coerceAtLeast(yOffset)

internal fun maxBottomOffset(
    bottom: Int,
    yOffset: Int,
): Int = bottom.coerceAtLeast(yOffset)

/**
 * Places the popup for an AdPosition. It measures the popup the same way as moveTo, resolves the
 * position through positionByAdPosition without a rootView, and then applies position and size in
 * one update.
 */
@Suppress("LongParameterList")

fun PopupWindow.reposition(
    parentWidth: Int,
    parentHeight: Int,
    iconPosition: AdPosition,
    xOffset: Int,
    yOffset: Int,
    insets: WindowInsetsCompat? = null,
    allowUnsafeZone: Boolean = false,
) {
    val pw = contentView

    if (!pw.isAttachedToWindow) return

    if (!isShowing) {
        pw.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        width = pw.measuredWidth
        height = pw.measuredHeight
    }

    val popupWidth = if (width > 0) width else pw.measuredWidth
    val popupHeight = if (height > 0) height else pw.measuredHeight

    val positionPair = positionByAdPosition(
        parentWidth = parentWidth,
        parentHeight = parentHeight,
        childWidth = popupWidth,
        childHeight = popupHeight,
        adPosition = iconPosition,
        xOffset = xOffset,
        yOffset = yOffset,
        insets = insets,
        allowUnsafeZone = allowUnsafeZone,
    )
    update(positionPair.first, positionPair.second, popupWidth, popupHeight)
}

/**
 * Maps a dropped icon to the corner nearest its top-left point and returns margins measured from
 * that corner's edges; ties go to left and top. For example, parentWidth 1080, x 700 and width 100
 * leave a rightSpace of 280, so the icon goes right with a horizontal margin of 280.
 */
internal fun iconDropPosition(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    parentWidth: Int,
    parentHeight: Int,
): IconDrop {
    val rightSpace = parentWidth - x - width
    val bottomSpace = parentHeight - y - height
    val atLeft = x <= rightSpace
    val atTop = y <= bottomSpace
    val position = when {
        atTop && atLeft -> AdPosition.IconPosition.TopLeft
        atTop -> AdPosition.IconPosition.TopRight
        atLeft -> AdPosition.IconPosition.BottomLeft
        else -> AdPosition.IconPosition.BottomRight
    }
    // Despite their names, these hold the distance to whichever edge was chosen, which is not
    // always the left or top.
    val leftMarginPx = if (atLeft) x else rightSpace
    val topMarginPx = if (atTop) y else bottomSpace
    return IconDrop(position, leftMarginPx, topMarginPx)
}

/**
 * Keeps a top-left point inside the safe area. When the child is bigger than the free space, the
 * upper bounds are raised to the minimum, so coerceIn cannot throw and the child is pinned to the
 * left or top inset. For example, with parentWidth 1080, left inset 0, right inset 40 and width
 * 200, x ranges from 0 to 840.
 */
internal fun clampIconPosition(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    parentWidth: Int,
    parentHeight: Int,
    safe: SafeInsets,
): Pair<Int, Int> {
    val xMin = safe.left
    val xMax = (parentWidth - safe.right - width).coerceAtLeast(xMin)
    val yMin = safe.top
    val yMax = (parentHeight - safe.bottom - height).coerceAtLeast(yMin)
    return x.coerceIn(xMin, xMax) to
        y.coerceIn(yMin, yMax)
}
