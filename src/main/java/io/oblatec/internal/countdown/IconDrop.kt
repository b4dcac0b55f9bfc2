/*
 * Holds an icon ad position plus pixel offsets; its toString reports it under the name
 * IconDropPosition.
 */
package io.oblatec.internal.countdown

import io.oblatec.sdk.AdPosition

data class IconDrop(
    val position: AdPosition.IconPosition,
    val xOffsetPx: Int,
    val yOffsetPx: Int
) {
    override fun toString(): String =
        "IconDropPosition(position=$position, xOffsetPx=$xOffsetPx, yOffsetPx=$yOffsetPx)"
}
