/*
 * Configuration received from the SDK's server: the app's config, the global config, and the
 * per-placement config carried in a bid response's headers. Every field has a default, which
 * applies until the server sends its own.
 */
package io.oblatec.sdk.internal.data

import android.graphics.Color
import com.google.gson.annotations.SerializedName
import io.oblatec.internal.config.ConfigColorValue
import io.oblatec.internal.config.ConfigValue

data class AppConfig(
    @SerializedName("allow_unsafe_zone") val allowUnsafeZone: Boolean = false,
)

/**
 * All times are milliseconds: rewardEndLevelTimeMs defaults to 30_000 (30 s), rewardInLevelTimeMs
 * to 15_000, and displayCachedIntervalMs to 3_600_000 (one hour).
 */
data class GlobalConfig(
    @SerializedName("country") val country: String = "unknown",
    @SerializedName("tracking_session_event_api") val trackingSessionEventApi: String? = null,
    @SerializedName("tracking_event_api") val trackingEventApi: String? = null,
    @SerializedName("reward_end_level_time_ms") val rewardEndLevelTimeMs: Int = 30_000,
    @SerializedName("reward_in_level_time_ms") val rewardInLevelTimeMs: Int = 15_000,
    @SerializedName("reward_popup_timeout_ms") val rewardPopupTimeoutMs: Long = 10_000,
    @SerializedName("reward_endlevel_popup") val rewardEndlevelPopup: String? = null,
    @SerializedName("reward_inlevel_popup") val rewardInlevelPopup: String? = null,
    @SerializedName("display_cached_interval_ms") val displayCachedIntervalMs: Int = 3_600_000,
    @SerializedName("ad_pause_interval_ms") val adPauseIntervalMs: Long = 30_000,
)

/**
 * placementAdFrequency arrives in seconds; the header parser turns 30 into
 * placementAdFrequencyMillis = 30_000, as the pacing test asserts.
 */
data class PlacementConfig(
    @SerializedName("placement_ad_frequency") val placementAdFrequency: Int = 0,
    @SerializedName("audio_only_wave_color") private val audioOnlyWaveColor: String? = null,
    @SerializedName("audio_only_background_color") private val audioOnlyBackgroundColor: String? = null,
    @SerializedName("progress_bar_color") private val progressBarColor: String? = null,
) {
    @Transient var placementAdFrequencyMillis: Long = 0
    @Transient var transactionId: String = ""

    /**
     * Each has* check treats null and an empty string alike, so callers can read a colour only
     * when one was actually sent.
     */
    fun hasAudioOnlyWaveColor(): Boolean = !audioOnlyWaveColor.isNullOrEmpty()
    fun getAudioOnlyWaveColor(): String? = audioOnlyWaveColor
    fun hasDefaultBackgroundColor(): Boolean = !audioOnlyBackgroundColor.isNullOrEmpty()
    fun getAudioOnlyBackgroundColor(): String? = audioOnlyBackgroundColor
    fun hasProgressBarColor(): Boolean = !progressBarColor.isNullOrEmpty()
    fun getProgressBarColor(): String? = progressBarColor
}

/**
 * Each colour starts as a ConfigColorValue of an android.graphics.Color constant, while iconSize
 * wraps null.
 */
data class AudioAdVisualizationData(
    val visualizationMain: ConfigValue<Int> = ConfigColorValue(Color.WHITE),
    val visualizationSecondaryFrom: ConfigValue<Int> = ConfigColorValue(Color.DKGRAY),
    val visualizationSecondaryTo: ConfigValue<Int> = ConfigColorValue(Color.BLACK),
    val progressBarColor: ConfigValue<Int> = ConfigColorValue(Color.YELLOW),
    val iconSize: ConfigValue<Int> = ConfigColorValue(null),
)
