/*
 * Builds AdInfoCacheProvider.Base instances from one fixed set of dependencies held by the default
 * factory. Each create call returns a new provider with its own empty ad slot and
 * adapter-information slot. The metadata provider, use cases, config parser, banner style and
 * metrics provider are passed by reference, so every provider made by one factory shares the same
 * instances.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeDisplayBannerBidRequestUseCase
import io.oblatec.internal.device.DeviceMetadataProvider
import io.oblatec.internal.pacing.PlacementConfigParser

/**
 * Factory for creating instances of [AdInfoCacheProvider].
 */
internal interface AdInfoCacheProviderFactory {
    /**
     * Creates a new instance of [AdInfoCacheProvider].
     */
    fun create(): AdInfoCacheProvider

    /**
     * Default implementation of [AdInfoCacheProviderFactory].
     *
     * Creates instances of [AdInfoCacheProvider.Base] with the provided dependencies.
     */
    class DefaultAdInfoCacheProviderFactory(
        private val generateClientMetadataUseCase: DeviceMetadataProvider,
        private val generateBidRequestUseCase: GenerateBidRequestUseCase,
        private val makeBidRequestUseCase: MakeDisplayBannerBidRequestUseCase,
        private val placementConfigParser: PlacementConfigParser,
        private val displayBannerConfig: BannerStyle,
        private val displayMetricsProvider: DisplayMetricsProvider
    ) : AdInfoCacheProviderFactory {

        /**
         * Each call makes a new provider, so cached ads and adapter information set on one
         * provider are never seen by another.
         */
        override fun create(): AdInfoCacheProvider {
            return AdInfoCacheProvider.Base(
                generateClientMetadataUseCase = generateClientMetadataUseCase,
                generateBidRequestUseCase = generateBidRequestUseCase,
                makeBidRequestUseCase = makeBidRequestUseCase,
                placementConfigParser = placementConfigParser,
                displayBannerConfig = displayBannerConfig,
                displayMetricsProvider = displayMetricsProvider
            )
        }
    }
}
