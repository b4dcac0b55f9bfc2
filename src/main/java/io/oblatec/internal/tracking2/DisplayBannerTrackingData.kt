package io.oblatec.internal.tracking2

import io.oblatec.sdk.internal.data.AdInfo

/**
 * Functional data class for Banner events
 * @property customTag [String] custom tag that was set to impression
 * @property placementId [String]
 */
internal data class DisplayBannerTrackingData(
    val adInfo: AdInfo,
    val customTag: String,
    val placementId: String
)
