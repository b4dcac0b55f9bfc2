/*
 * Holds the session id of this process's run and reports the session's start to the session
 * tracking URL once the global config has given it.
 */
package io.oblatec.internal.session

import io.oblatec.internal.countdown.DeviceClock
import io.oblatec.internal.events.SessionEvent
import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.result.Err
import io.oblatec.internal.tracking.TrackSessionEventUseCase
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SessionManager(
    private val trackSessionEventUseCase: TrackSessionEventUseCase,
    private val scope: CoroutineScope
) {
    val sessionID: String = UUID.randomUUID().toString()

    @Volatile
    var trackingEventURL: String? = null
        private set

    fun setTrackingEventURL(url: String?) {
        trackingEventURL = url
        if (url.isNullOrEmpty()) return
        scope.launch {
            val event = SessionEvent(sessionID, "session_start", DeviceClock.getDeviceTime())
            val result = trackSessionEventUseCase(TrackSessionEventUseCase.Params(url, event, 0))
            if (result is Err) AppLog.w("Session start not tracked: ${result.error}")
        }
    }
}
