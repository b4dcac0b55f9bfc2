package io.oblatec.sdk.displaybanner.listener

/**
 * Represents the reasons for closing a display ad.
 */
enum class DisplayCloseReason {
    /**
     * Indicates that the ad was removed by the developer.
     */
    AdRemovedByDev,

    /**
     * Represents other reasons for closing the ad.
     */
    Other
}
