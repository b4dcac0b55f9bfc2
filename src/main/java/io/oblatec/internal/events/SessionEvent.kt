/*
 * A session event sent to the session tracking URL.
 */
package io.oblatec.internal.events

import com.google.gson.annotations.SerializedName

internal data class SessionEvent(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("event") val event: String,
    @SerializedName("timestamp") val timestamp: Long
)
