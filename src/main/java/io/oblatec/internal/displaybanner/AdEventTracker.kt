/*
 * Turns ad events into internal tracking calls. Each public send method chooses an AdEvent and
 * passes the payload to sendEvent. sendEvent copies the event's id and code, stamps the event with
 * the device clock, and sends it to the tracking event URL from the global config. The payload
 * passes through unchanged, so callers supply the payload that belongs to the ad they are
 * reporting on.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.internal.tracking.TrackingEvent
import io.oblatec.internal.tracking.TrackingParameters

/**
 * Tracker for sending ad-related tracking events.
 *
 * This class provides a centralized way to send various ad events such as
 * close, impression, and click events. All events are sent as internal
 * tracking events to the global config's tracking event API.
 *
 * @property eventTrackingManager Manager for sending tracking events
 * @property configManager Manager for access globalConfig and tracking APIs
 * @property deviceTimeProvider device clock used to stamp outgoing tracking events
 */
internal class AdEventTracker(
    private val eventTrackingManager: EventTrackingManager,
    private val configManager: ConfigManager,
    private val deviceTimeProvider: DeviceTimeProvider
) {

    /**
     * Generic method to send an event with a given eventId and payload
     *
     * @param event The ad-event to send
     * @param eventPayload payload associated with the ad event
     */
    private fun sendEvent(event: AdEvent, eventPayload: String) {
        // The global config is read again on every send, so a change to its tracking event URL
        // applies from the next event on.
        val globalConfig = configManager.globalConfig
        // The timestamp is taken when the event is built, not when the manager delivers it.
        val parameters = TrackingParameters(
            eventId = event.eventId,
            eventPayload = eventPayload,
            eventCode = event.eventCode,
            timestamp = deviceTimeProvider.getDeviceTime(),
        )
        val trackingEvent = TrackingEvent(
            url = globalConfig.trackingEventApi,
            parameters = parameters
        )

        // Delivery is left entirely to EventTrackingManager, and nothing is returned to the
        // caller.
        eventTrackingManager.sendInternalTrackingEvent(trackingEvent)
    }

    /**
     * Each of these wrappers differs only in the AdEvent it passes.
     */
    fun sendClickEvent(payload: String) {
        sendEvent(AdEvent.Click, payload)
    }

    fun sendImpressionEvent(payload: String) {
        sendEvent(AdEvent.Impression, payload)
    }

    fun sendAdExpiredEvent(payload: String) {
        sendEvent(AdEvent.AdExpired, payload)
    }

    fun sendInternalAdRenderedEvent(payload: String) {
        sendEvent(AdEvent.AdRendered, payload)
    }

    fun sendInternalCloseAdEvent(payload: String) {
        sendEvent(AdEvent.InternalCloseAd, payload)
    }
}
