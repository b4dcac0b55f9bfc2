/*
 * Builds the impression payload for a display banner, combining the tracking data with the current
 * session ID, the configured country and the placement's transaction ID.
 */
package io.oblatec.internal.impression

import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.config.PlacementConfigProvider
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.internal.data.domain.PlacementId

/** Converts tracking data into a public impression callback payload. */
internal interface ImpressionMapper {

    fun mapToImpressionData(data: DisplayBannerTrackingData): ImpressionData

    /** Default implementation backed by the current session and placement configuration. */
    class DefaultImpressionMapper(
        val sessionManager: SessionManager,
        val configManager: ConfigManager,
    ) : ImpressionMapper {

        /**
         * The transaction ID is looked up anew on each call by wrapping the string placement ID;
         * the raw pricing is passed as is and also divided by 1000, so a pricing of 2500 gives
         * 2.5.
         */
        override fun mapToImpressionData(data: DisplayBannerTrackingData): ImpressionData {
            return ImpressionData(
                AdUnit.PlacementType.DisplayBannerAd,
                data.placementId,
                sessionManager.sessionID,
                configManager.country,
                PlacementConfigProvider.getPlacementConfig(PlacementId(data.placementId)).transactionId,
                (data.adInfo.pricing / 1000.0),
                data.adInfo.pricing,
                data.customTag
            )
        }
    }
}
