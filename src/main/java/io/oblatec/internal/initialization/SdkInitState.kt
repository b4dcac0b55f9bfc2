/*
 * Whether the SDK has finished starting.
 */
package io.oblatec.internal.initialization

import io.oblatec.sdk.OblatecSDK

internal object SdkInitState {
    fun isInitialized(): Boolean = OblatecSDK.isInitialized
}
