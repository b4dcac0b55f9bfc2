/*
 * Rounds floats half up to a set number of decimals: 1.234f.round(2) gives 1.23.
 */
package io.oblatec.internal.countdown

import kotlin.math.pow
import kotlin.math.roundToInt

internal fun Float.roundTwo(): Float = round(2)

internal fun Float.round(placesAfterDot: Int): Float {
    val multiplier = 10.0.pow(placesAfterDot).toFloat()
    return (this * multiplier).roundToInt() / multiplier
}
