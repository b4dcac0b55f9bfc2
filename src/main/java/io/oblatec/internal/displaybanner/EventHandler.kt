/*
 * Shared contract for components that react to display banner events.
 */
package io.oblatec.internal.displaybanner

internal interface EventHandler {
    fun handleEvent(event: DisplayBannerEvent)
}
