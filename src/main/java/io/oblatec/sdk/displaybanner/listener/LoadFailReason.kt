package io.oblatec.sdk.displaybanner.listener

/**
 * Enumeration representing the reasons for the failure of loading an display ad.
 */
enum class LoadFailReason {

    /**
     * Indicates that no ad is currently available to load.
     */
    NoAvailableAd,

    /**
     * Indicates that the ad has already been loaded.
     */
    AdAlreadyLoaded,

    /**
     * Indicates that a load operation is already in progress.
     */
    LoadAlreadyInProgress,

    /**
     * Indicates a general internal error occurred during the load operation.
     */
    InternalError,

    /**
     * Indicates that the internet connection is off.
     */
    InternetConnectionOff,

    /**
     * Indicates that an authentication error has occurred.
     */
    AuthenticationError,

    /**
     * Indicates an unknown error occurred during the load operation.
     */
    UnknownError

}
