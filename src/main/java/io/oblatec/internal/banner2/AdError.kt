/*
 * Sealed set of banner failures, each with a numeric code and a fixed message. Every case except
 * Custom has a default code that a caller may override, and equality compares only that code.
 */
package io.oblatec.internal.banner2

internal sealed class AdError(val code: Int, val message: String) {

    data class LoadAfterRelease(
        val errorCode: Int = 8006
    ) : AdError(errorCode, "Load called after released")

    data class NetworkNotAvailable(
        val errorCode: Int = 8054
    ) : AdError(errorCode, "Network not available")

    data class NoAds(
        val errorCode: Int = 8010
    ) : AdError(errorCode, "No ads")

    data class NoInventory(
        val errorCode: Int = 8004
    ) : AdError(errorCode, "No ad inventory")

    data class NoSuitableAdSize(
        val errorCode: Int = 8011
    ) : AdError(errorCode, "No suitable ad size")

    data class Timeout(
        val errorCode: Int = 8013
    ) : AdError(errorCode, "Timeout")

    data class Unknown(
        val errorCode: Int = 8003
    ) : AdError(errorCode, "Unknown")

    /**
     * Code 0 means no error: BannerAdView emits no ViewError for it.
     */
    data class NoError(val errorCode: Int = 0) : AdError(errorCode, "Unknown error")

    data class UnknownHost(val errorCode: Int = 8001) :
        AdError(errorCode, "Unknown host")

    data class ViewSizeNotSet(val errorCode: Int = 8012) :
        AdError(errorCode, "Ad size not set")

    /**
     * Custom has no default, so the caller supplies both the code and the message.
     */
    data class Custom(val errorCode: Int, val errorMessage: String) : AdError(errorCode, errorMessage)
}
