/*
 * Sets the ad mark to full opacity when the banner is shown, hides it with zero alpha on a view
 * error, and leaves it unchanged on a click.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.admark.AdMarkView

internal class AdMarkVisibilityHandler(
    private val adMarkView: AdMarkView
) : EventHandler {
    override fun handleEvent(event: DisplayBannerEvent) {
        when (event) {
            is DisplayBannerEvent.AdShown -> adMarkView.setAlpha(1f)
            is DisplayBannerEvent.ViewError -> adMarkView.setAlpha(0f)
            is DisplayBannerEvent.ViewClicked -> {
                // visibility stays unchanged on click
            }
        }
    }
}
