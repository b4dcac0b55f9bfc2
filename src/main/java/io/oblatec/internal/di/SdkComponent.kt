/*
 * Declares the dependency graph's entry point, which injects into AdUnit and DisplayBannerAdUnit
 * and exposes shared objects such as the app key holder, audio manager, network callback registry
 * and banner factory.
 */
package io.oblatec.internal.di

import android.content.Context
import android.media.AudioManager
import io.oblatec.internal.config.SdkInitializer
import io.oblatec.internal.displaybanner.DisplayBannerAd
import io.oblatec.internal.displaybanner.DisplayBannerAdUnit
import io.oblatec.internal.network.ImageController
import io.oblatec.internal.network2.NetworkCallbackRegistry
import io.oblatec.sdk.AdUnit

internal interface SdkComponent {
    fun inject(adUnit: AdUnit)
    fun inject(displayBannerAdUnit: DisplayBannerAdUnit)
    val popUpImageController: ImageController
    val displayBannerFactory: DisplayBannerAd
    val availabilityCallback: NetworkCallbackRegistry
    val audioManager: AudioManager
    val appKeyHolder: AppKeyHolder
    val oblatecSDKParameters: SdkInitializer

    /**
     * Both context and bundleId are set on the builder before build() returns the component.
     */
    interface Builder {
        fun context(context: Context): Builder
        fun bundleId(bundleId: String): Builder
        fun build(): SdkComponent
    }
}
