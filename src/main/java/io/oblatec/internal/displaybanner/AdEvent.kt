/*
 * The display banner events that the SDK tracks, with the id and code each is sent under.
 */
package io.oblatec.internal.displaybanner

internal enum class AdEvent(val eventId: Int, val eventCode: Int) {
    Impression(1, 100),
    Click(2, 200),
    AdExpired(3, 300),
    AdRendered(4, 400),
    InternalCloseAd(5, 500),
}
