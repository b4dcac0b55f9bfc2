/*
 * Converts a dp count to pixels by multiplying by density and truncating.
 */
package io.oblatec.internal.countdown

import android.content.Context

/** Converts this dp value to pixels using the current device density. */
fun Int.dpToPx(context: Context): Int {
    return (this * context.resources.displayMetrics.density).toInt()
}
