/*
 * Holds six integer inset values; NONE is the all-zero default instance.
 */
package io.oblatec.internal.countdown

data class SafeInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val excludedLeft: Int,
    val excludedRight: Int,
) {
    companion object {
        val NONE = SafeInsets(0, 0, 0, 0, 0, 0)
    }
}
