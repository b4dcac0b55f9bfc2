/*
 * Declares the callbacks that deliver the lifecycle events of a display banner ad, each keyed by
 * its placement ID string. Success events carry AdData or ImpressionData, while failure and close
 * events carry an enum reason from this package.
 */
package io.oblatec.sdk.displaybanner.listener

import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.callbackData.ImpressionData

/**
 * Three callbacks, onLoadFailed, onShowFailed and onClose, declare default reasons (UnknownError,
 * UnknownError and Other), so a caller may pass only the placement ID. Overriding methods inherit
 * these defaults and may not restate them. Implementers must supply all seven methods, since none
 * has a body.
 */
interface DisplayListener {

    /**
     * Called when banner ad is successfully loaded.
     *
     * @param  placementID unique identifier for the display banner ad placement
     * @param adData the details of the loaded ad
     */
    fun onLoad(placementID: String, adData: AdData)

    /**
     * Called when banner ad is failed to load.
     *
     * @param  placementID unique identifier for the display banner ad placement
     * @param failReason reason for loading banner ad failure
     */
    fun onLoadFailed(placementID: String, failReason: LoadFailReason = LoadFailReason.UnknownError)

    /**
     * Called when banner ad view is visible on the screen.
     *
     * @param  placementID unique identifier for the display banner ad placement
     */
    fun onShow(placementID: String)

    /**
     * Called when banner ad view cannot be shown on the screen due to some reason.
     *
     * @param  placementID unique identifier for the display banner ad placement
     * @param failReason reason for displaying banner ad failure
     */
    fun onShowFailed(placementID: String, failReason: ShowFailReason = ShowFailReason.UnknownError)

    /**
     * Called when banner ad is closed.
     *
     * @param  placementID unique identifier for the display banner ad placement
     * @param closeReason the reason the banner ad was closed
     */
    fun onClose(placementID: String, closeReason: DisplayCloseReason = DisplayCloseReason.Other)

    /**
     * Called when banner ad is clicked.
     *
     * @param  placementID unique identifier for the display banner ad placement
     */
    fun onClick(placementID: String)

    /**
     * Called when impression has been measured successfully on banner ad.
     *
     * @param  placementID unique identifier for the display banner ad placement
     * @param data the details of the measured impression for the banner ad.
     */
    fun onImpression(placementID: String, data: ImpressionData)
}
