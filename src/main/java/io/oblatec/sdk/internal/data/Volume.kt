/*
 * Holds volume settings: two optional silent-mode flags annotated with snake_case keys, plus a
 * required level.
 */
package io.oblatec.sdk.internal.data

import com.google.gson.annotations.SerializedName

data class Volume(
    @field:SerializedName("silent_mode")
    val silentMode: Boolean? = null,
    @field:SerializedName("silent_mode_enforced")
    val silentModeEnforced: Boolean? = null,
    val level: Double
)
