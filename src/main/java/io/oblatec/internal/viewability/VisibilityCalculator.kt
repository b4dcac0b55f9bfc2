/*
 * Gives the fraction of a view's laid-out area that is visible on screen, from 0 to 1.
 * `VisibilityCalculator` reads the view's width and height and its global visible rectangle.
 * `BaseViewabilityTracker` compares this value with its required ratio.
 */
package io.oblatec.internal.viewability

import android.graphics.Rect
import android.view.View

/**
 * Interface for calculating how much area of a view is visible
 */
interface VisibilityCalculator {
    /**
     * Calculates the visible ratio of a view (0.0 to 1.0)
     */
    fun visibleRatio(view: View): Float

    /**
     * Default implementation of VisibilityCalculator
     * Returns zero whenever the view is not shown.
     * Uses a pre-allocated Rect and width/height checks to short circuit early.
     */
    class DefaultVisibilityCalculator : VisibilityCalculator {
        /** Preallocated rect to avoid repeated allocations. */
        private val visibleRect = Rect()

        override fun visibleRatio(view: View): Float {
            if (!view.isShown) return 0f

            // Width and height are the full laid-out size, whether or not the view is clipped.
            // This product is the denominator.
            val totalArea = view.width * view.height
            if (totalArea == 0) return 0f

            val visibleArea =
                if (view.getGlobalVisibleRect(visibleRect)) {
                    // Only the part clipped to the screen and to the parents is counted. Each call
                    // overwrites the shared `visibleRect`.
                    visibleRect.width() * visibleRect.height()
                } else {
                    0
                }

            // For example, a 200×100 view with a 200×40 visible rectangle gives 8000 / 20000 =
            // 0.4.
            return (visibleArea / totalArea.toFloat()).coerceIn(0f, 1f)
        }
    }
}
