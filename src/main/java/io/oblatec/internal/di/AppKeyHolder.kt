/*
 * Keeps the key in a nullable field, so reading appKey before any assignment throws
 * IllegalStateException through checkNotNull; isSet lets callers check first.
 */
package io.oblatec.internal.di

/**
 * Holds the SDK application key.
 *
 * The key must be set via [appKey] before it is read.
 */
class AppKeyHolder {

    private var storedAppKey: String? = null

    var appKey: String
        get() {
            return checkNotNull(storedAppKey) {
                "AppKey has not been set. Call setAppKey() before using the SDK."
            }
        }
        set(value) {
            storedAppKey = value
        }

    val isSet: Boolean
        get() = storedAppKey != null
}
