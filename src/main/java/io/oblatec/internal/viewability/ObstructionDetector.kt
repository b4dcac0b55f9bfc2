package io.oblatec.internal.viewability

import android.view.View

/** Decides whether a view is hidden by other views or windows. */
internal fun interface ObstructionDetector {
    fun isObstructed(view: View): Boolean
}

/** How many points inside a view the obstruction check samples. */
internal enum class SamplingDensity { LOW, MEDIUM, HIGH, ENHANCED }
