/*
 * Decides whether a view counts as obstructed, in three stages run in order: basic visibility and
 * size checks on the view's global visible rectangle, then the largest coverage of the view by
 * root views of other windows, then hit tests at sample points inside the view against its own
 * window's view tree. Each stage can return true early. Only the last stage can clear the view.
 * The instance keeps no state between calls beyond `maxObstructionRatio` and `density`, which set
 * how many points are sampled and what fraction of covered area or points counts as obstructed.
 */
package io.oblatec.internal.viewability

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import io.oblatec.internal.countdown.ViewCoverageCalculator
import io.oblatec.internal.rewardpopup.ViewHierarchyInspector

import kotlin.math.max

/**
 * Checks if a view is obstructed by any other views on screen
 */
internal class ObstructionChecker(
    private val maxObstructionRatio: Float = 0.5f,
    private val density: SamplingDensity = SamplingDensity.ENHANCED,
) : ObstructionDetector {
    /**
     * Any failed visibility check, and any view with an empty or zero-sized visible area, is
     * treated as obstructed. A view that passes those checks is obstructed if either the
     * other-window coverage or the share of obstructed sample points is strictly above
     * `maxObstructionRatio`.
     */
    override fun isObstructed(view: View): Boolean {
        // Basic visibility checks
        if (!ViewCompat.isAttachedToWindow(view)) return true

        val viewRect = Rect()
        // A false result means no part of the view is visible on screen. `viewRect` then holds
        // screen coordinates used for every sample point below.
        if (!view.getGlobalVisibleRect(viewRect)) return true

        // If view has no dimensions, it's effectively obstructed
        if (viewRect.width() <= 0 || viewRect.height() <= 0) return true

        // Check other root views (other windows)
        val rootViewNames =
            try {
                // Any failure while inspecting the window list falls back to an empty list. The
                // other-window stage is then skipped rather than failing the whole check.
                ViewHierarchyInspector.getRootViewNames()
            } catch (e: Throwable) {
                emptyArray()
            }
        if (rootViewNames.isNotEmpty()) {
            // Roots that cannot be fetched are dropped. Roots sharing the view's window token are
            // removed, so the view's own window is never counted as covering it.
            val rootViews =
                rootViewNames.mapNotNull { rootViewName ->
                    try {
                        ViewHierarchyInspector.getRootView(rootViewName)
                    } catch (e: Throwable) {
                        null
                    }
                }.filterNot { rootView ->
                    rootView.windowToken == view.windowToken
                }

            // If another window is covering, it's obstructed
            if (rootViews.isNotEmpty()) {
                // The result is the largest coverage by any single other window, not a sum. For
                // example, windows covering 30 and 40 percent give 40.
                val coverage =
                    rootViews.fold(
                        ViewCoverageCalculator.getCoveragePercentage(view, rootViews.first()),
                    ) { acc, rootView ->
                        max(acc, ViewCoverageCalculator.getCoveragePercentage(view, rootView))
                    }

                // Coverage is a percentage, so it is scaled to 0–1 first. With the default ratio
                // of 0.5, 60 percent (0.6) obstructs and exactly 50 percent does not.
                if (coverage / 100f > maxObstructionRatio) {
                    return true
                }
            }
        }

        // Get view tree
        val rootView = view.rootView as? ViewGroup ?: return false

        // Create sampling points
        val samplePoints = samplePoints(viewRect, density)

        // Count obstructed points
        val obstructedCount =
            samplePoints.count { point ->
                val hitView = findTopViewAt(rootView, point.x, point.y)
                // A point is clear only when the topmost view there is the target itself, an
                // ancestor or descendant of it, or a see-through view that does not take clicks.
                // Siblings and unrelated overlays count as obstructions.
                when {
                    hitView == null -> true // No view at point counts as obstructed
                    isInSameHierarchy(hitView, view) -> false // Same hierarchy, not an obstruction
                    isTransparentClickthroughView(hitView) -> false // Transparent clickthrough view, not an obstruction
                    else -> true // Different hierarchy obstructs
                }
            }

        // `samplePoints` is never empty, because every density adds the centre point. With
        // ENHANCED's 13 points and a ratio of 0.5, 7 obstructed points (0.54) returns true and 6
        // (0.46) returns false.
        return (obstructedCount.toFloat() / samplePoints.size) > maxObstructionRatio
    }

    /**
     * Check if a view is a transparent clickthrough view
     *
     * @param view The view to check
     * @return true if the view is transparent and doesn't consume click events
     */
    internal fun isTransparentClickthroughView(view: View): Boolean {
        // Check if the view is transparent
        if (view.alpha == 0f) return true

        // Check if the view doesn't consume click events
        val isClickable = view.isClickable
        // Being long-clickable is treated the same as having a click listener.
        val hasOnClickListeners = view.isLongClickable || view.hasOnClickListeners()

        // If it doesn't have clickable properties, it passes clicks through
        if (!isClickable && !hasOnClickListeners) {
            // Check if it has a transparent background
            val background = view.background
            // A missing background and a background with alpha 0 both count as transparent.
            val hasTransparentBackground = background == null || background.alpha == 0

            // Invisible container that passes clicks through is not an obstruction
            if (view is ViewGroup && hasTransparentBackground && view.childCount == 0) {
                return true
            }

            // A non-clickable view passes through only when its background is see-through. For
            // example, a non-clickable view with an opaque background still obstructs.
            return hasTransparentBackground
        }

        // A clickable view with non-zero alpha obstructs even when its background is transparent.
        return false
    }

    /**
     * Find the top-most view at a specific point
     */
    private fun findTopViewAt(
        viewGroup: ViewGroup,
        x: Int,
        y: Int,
    ): View? {
        // Check child views from top to bottom
        for (i in viewGroup.childCount - 1 downTo 0) {
            // Children are scanned from the highest index down, because later children draw above
            // earlier ones in the default drawing order. The first match therefore wins.
            val child = viewGroup.getChildAt(i)
            // INVISIBLE and GONE children are skipped, so they never hide what lies beneath them.
            if (child.visibility != View.VISIBLE) continue

            val childRect = Rect()
            child.getGlobalVisibleRect(childRect)
            if (childRect.contains(x, y)) {
                return if (child is ViewGroup) {
                    // The search descends into the matching group. If none of its children contain
                    // the point, the group itself is the hit.
                    findTopViewAt(child, x, y) ?: child
                } else {
                    child
                }
            }
        }

        // If no children contain the point, return the viewGroup itself
        val viewRect = Rect()
        viewGroup.getGlobalVisibleRect(viewRect)
        // Returns null when the point lies outside even this group's visible area. At the top
        // level, `isObstructed` counts such a point as obstructed.
        return if (viewRect.contains(x, y)) viewGroup else null
    }

    /**
     * Check if two views are in the same hierarchy (one is a descendant of the other)
     */
    private fun isInSameHierarchy(
        hitView: View,
        targetView: View,
    ): Boolean {
        // Same view
        if (hitView === targetView) return true

        // Check if hitView is an ancestor of targetView
        var parent: View? = targetView
        // The walk goes up from the target. It ends when a parent is not a View, which is the case
        // at the top of a window.
        while (parent != null) {
            parent = parent.parent as? View
            if (parent === hitView) return true
        }

        // Check if targetView is an ancestor of hitView
        parent = hitView
        // The same walk goes up from the hit view, to catch a descendant of the target being hit.
        while (parent != null) {
            parent = parent.parent as? View
            if (parent === targetView) return true
        }

        return false
    }

    /**
     * Generate sampling points based on specified density
     */
    private fun samplePoints(
        viewRect: Rect,
        density: SamplingDensity,
    ): List<Point> {
        // Coordinates are screen pixels taken from the global visible rectangle. For a rectangle
        // (0,0,100,50), the centre is (50,25) and the inset bounds are left 5, right 95, top 5 and
        // bottom 45.
        val points = mutableListOf<Point>()

        // Center point is always included
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        // Edge inset (so we don't test exact edges)
        val edgeInset = 5

        // Define corners (inset from actual edges)
        val leftX = viewRect.left + edgeInset
        val rightX = viewRect.right - edgeInset
        val topY = viewRect.top + edgeInset
        val bottomY = viewRect.bottom - edgeInset

        // Add points based on density level
        when (density) {
            // The densities give 1, 5, 9 and 13 points in turn, and each level is a superset of
            // the one before.
            SamplingDensity.LOW -> {
                // Just center point
                points.add(Point(centerX, centerY))
            }

            SamplingDensity.MEDIUM -> {
                // Center + 4 corners
                points.add(Point(centerX, centerY))
                points.add(Point(leftX, topY))
                points.add(Point(rightX, topY))
                points.add(Point(leftX, bottomY))
                points.add(Point(rightX, bottomY))
            }

            SamplingDensity.HIGH -> {
                // Center + 4 corners + 4 edge midpoints
                points.add(Point(centerX, centerY))
                points.add(Point(leftX, topY))
                points.add(Point(rightX, topY))
                points.add(Point(leftX, bottomY))
                points.add(Point(rightX, bottomY))
                points.add(Point(centerX, topY)) // Top middle
                points.add(Point(centerX, bottomY)) // Bottom middle
                points.add(Point(leftX, centerY)) // Left middle
                points.add(Point(rightX, centerY)) // Right middle
            }

            SamplingDensity.ENHANCED -> {
                // All high density points plus additional strategic points

                // Basic points (same as HIGH)
                points.add(Point(centerX, centerY))
                points.add(Point(leftX, topY))
                points.add(Point(rightX, topY))
                points.add(Point(leftX, bottomY))
                points.add(Point(rightX, bottomY))
                points.add(Point(centerX, topY))
                points.add(Point(centerX, bottomY))
                points.add(Point(leftX, centerY))
                points.add(Point(rightX, centerY))

                // Additional points - midpoints between center and corners
                val middleLeftX = (leftX + centerX) / 2
                val middleTopY = (topY + centerY) / 2
                points.add(Point(middleLeftX, middleTopY))
                points.add(Point((centerX + rightX) / 2, middleTopY))
                points.add(Point(middleLeftX, (centerY + bottomY) / 2))
                points.add(Point((centerX + rightX) / 2, (centerY + bottomY) / 2))
            }
        }

        return points
    }
}
