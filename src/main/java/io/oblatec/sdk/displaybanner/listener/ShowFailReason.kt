package io.oblatec.sdk.displaybanner.listener

/**
 * Enumeration representing the reasons for the failure to display an ad.
 */
enum class ShowFailReason {

    /**
     * Indicates that the internet connection is off, preventing the ad from being shown.
     */
    InternetConnectionOff,

    /**
     * Indicates that the ad is not ready to be shown.
     */
    AdNotReady,

    /**
     * Indicates that the ad has expired and cannot be shown.
     */
    AdExpired,

    /**
     * Indicates that the SDK is in a paused state and cannot display the ad.
     */
    SdkPausedState,

    /**
     * Indicates an unknown error occurred during the attempt to show the ad.
     */
    UnknownError

}
