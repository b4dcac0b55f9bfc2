/*
 * Holds the audio-only ad visualization colors, merging placement-config colors with caller-set
 * ones, and pushes them to an ad unit. Caller setters store UserColorValue, and applyConfigColors
 * skips any slot already marked user-set, so caller colors win whichever call comes first. applyTo
 * reads the state at the moment it is called.
 */
package io.oblatec.internal.audioplayer

import android.graphics.Color
import io.oblatec.internal.config.ConfigColorValue
import io.oblatec.internal.config.UserColorValue
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.data.AudioAdVisualizationData
import io.oblatec.sdk.internal.data.PlacementConfig

internal class AudioAdColorController {

    /**
     * Replaced by a copy on each change, never mutated in place.
     */
    var visualizationData = AudioAdVisualizationData()

    fun applyConfigColors(config: PlacementConfig) {
        // A bad color string makes Color.parseColor throw into the catch below, which skips the
        // later slots but keeps the earlier ones; for example, an invalid wave color leaves
        // background and progress bar unchanged.
        try {
            // Wave color
            if (config.hasAudioOnlyWaveColor() && !visualizationData.visualizationMain.isSetByUser()) {
                visualizationData = visualizationData.copy(
                    visualizationMain = ConfigColorValue(
                        value = Color.parseColor(config.getAudioOnlyWaveColor())
                    )
                )
            }

            // Background color
            if (
                config.hasDefaultBackgroundColor() &&
                !visualizationData.visualizationSecondaryFrom.isSetByUser() &&
                !visualizationData.visualizationSecondaryTo.isSetByUser()
            ) {
                // One parsed color fills both background ends.
                val bgColor = Color.parseColor(config.getAudioOnlyBackgroundColor())
                visualizationData = visualizationData.copy(
                    visualizationSecondaryFrom = ConfigColorValue(bgColor),
                    visualizationSecondaryTo = ConfigColorValue(bgColor),
                )
            }

            // Progress bar color
            if (config.hasProgressBarColor() && !visualizationData.progressBarColor.isSetByUser()) {
                visualizationData = visualizationData.copy(
                    progressBarColor = ConfigColorValue(
                        value = Color.parseColor(config.getProgressBarColor())
                    )
                )
            }


        } catch (e: Exception) {
            AppLog.warn("Error while parsing colors from config: ${e.message}")
        }
    }

    /**
     * Passes only the wave color and both background ends; progress bar color and icon size are
     * not sent here.
     */
    fun applyTo(adUnitBase: AdUnitBase<*>) {
        adUnitBase.setVisualizationColor(
            visualizationData.visualizationMain.value,
            visualizationData.visualizationSecondaryFrom.value,
            visualizationData.visualizationSecondaryTo.value,
        )
    }

    /**
     * An unparseable string is logged and the previous value kept; a valid one is not overwritten
     * by later config calls.
     */
    fun setAudioOnlyAnimationColor(mainColorHex: String) {
        try {
            visualizationData = visualizationData.copy(
                visualizationMain = UserColorValue(Color.parseColor(mainColorHex))
            )
        } catch (e: IllegalArgumentException) {
            AppLog.warn("Invalid color format: $mainColorHex")
        }
    }

    /**
     * Setting both ends as user values blocks the config background, which applies only while
     * neither end is user-set.
     */
    fun setAudioOnlyBackgroundColor(backgroundColorHex: String) {
        try {
            val color = Color.parseColor(backgroundColorHex)
            visualizationData = visualizationData.copy(
                visualizationSecondaryFrom = UserColorValue(color),
                visualizationSecondaryTo = UserColorValue(color),
            )
        } catch (e: IllegalArgumentException) {
            AppLog.warn("Invalid color format: $backgroundColorHex")
        }
    }

    fun setProgressBarColor(colorHex: String) {
        try {
            visualizationData = visualizationData.copy(
                progressBarColor = UserColorValue(Color.parseColor(colorHex))
            )
        } catch (e: IllegalArgumentException) {
            AppLog.warn("Invalid color format: $colorHex")
        }
    }

    /**
     * Stored as a user value, like the color setters.
     */
    fun setIconSize(sizeDp: Int) {
        visualizationData = visualizationData.copy(
            iconSize = UserColorValue(sizeDp)
        )
    }
}
