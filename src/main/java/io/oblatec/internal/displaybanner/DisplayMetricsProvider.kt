/*
 * Gives display width, height and density through an interface so callers can swap the system
 * source for another one. The default reads the system-wide metrics on each call and returns a new
 * snapshot.
 */
package io.oblatec.internal.displaybanner

import android.content.res.Resources

/**
 * Abstraction for providing access to device display metrics.
 *
 * It provides screen dimensions and density information.
 */
internal interface DisplayMetricsProvider {
  /**
   * Gets the current display metrics.
   *
   * @return The current display metrics including dimensions and density
   */
  fun getDisplayMetrics(): DisplayMetrics

  /**
   * Data class representing display metrics.
   *
   * @property widthPixels The screen width in pixels
   * @property heightPixels The screen height in pixels
   * @property density The logical density of the display
   */
  data class DisplayMetrics(
    val widthPixels: Int,
    val heightPixels: Int,
    val density: Float
  )

  /**
   * Default implementation that reads from the device's system display metrics.
   *
   * This class provides real display information by accessing the system's
   * Resources.getSystem().displayMetrics.
   */
  class SystemDisplayMetricsProvider : DisplayMetricsProvider {
      /**
       * Retrieves display metrics from the system's display configuration.
       *
       * @return DisplayMetrics containing current display width, height, and density
       */
      override fun getDisplayMetrics(): DisplayMetrics {
        // Resources.getSystem() is not tied to any app context, so these values ignore per-app
        // configuration. Each call reads them again, so a result can differ after rotation.
        val displayMetrics = Resources.getSystem().displayMetrics
        return DisplayMetrics(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density)
      }
    }
}
