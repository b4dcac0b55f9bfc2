/*
 * Told when the SDK's start succeeds or fails.
 */
package io.oblatec.sdk.common

interface SdkInitializationListener {
    fun onInitializationSucceed()

    fun onInitializationFailed(errorCode: Int, errorMessage: String)
}
