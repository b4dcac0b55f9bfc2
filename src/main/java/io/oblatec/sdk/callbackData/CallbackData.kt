/*
 * What the SDK tells the app about a loaded ad and about a measured impression.
 */
package io.oblatec.sdk.callbackData

import io.oblatec.sdk.AdUnit

data class AdData(
    val placementType: AdUnit.PlacementType,
    val sessionID: String,
    val placementID: String,
    val countryCode: String,
    val eCPM: Double,
    val transactionID: String,
    val customTag: String?,
)

data class ImpressionData(
    val placementType: AdUnit.PlacementType,
    val placementID: String,
    val sessionID: String,
    val country: String,
    val transactionID: String,
    val payableAmount: Double,
    val eCPM: Double,
    val customTag: String?,
)
