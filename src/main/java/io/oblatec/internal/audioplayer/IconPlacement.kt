/*
 * A view's bounds in its window, and an icon's place worked out from a rect: its top-left pixel
 * spot, its side in pixels and its size in dp.
 */
package io.oblatec.internal.audioplayer

internal data class ViewBounds(val left: Int, val top: Int, val width: Int, val height: Int)

internal data class IconPlacement(val xPx: Int, val yPx: Int, val sizePx: Int, val sizeDp: Int)
