/*
 * Fetches one banner ad through a chain of device metadata, bid request building and bid request
 * execution, and keeps the result in a single atomic slot that callers can check for age and
 * payload completeness. loadAdInfo replaces the slot only when the bid response succeeds, stamping
 * it with the elapsedRealtime clock. removeAdInfo empties the slot. Adapter information stored
 * through setAdapterInformation before a load is forwarded into that load's bid request, and the
 * mediation fields are null if it was never set. On success, placement config parsed from the
 * response headers is registered for the placement in PlacementConfigProvider.
 */
package io.oblatec.internal.displaybanner

import android.os.SystemClock
import io.oblatec.internal.audioplayer.HeadphoneMonitor
import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeDisplayBannerBidRequestUseCase
import io.oblatec.internal.config.PlacementConfigProvider
import io.oblatec.internal.device.DeviceMetadataProvider
import io.oblatec.internal.mediation.MediationAdapterInfo
import io.oblatec.internal.pacing.PlacementConfigParser
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.sdk.internal.data.domain.ErrorType
import io.oblatec.sdk.internal.data.domain.PlacementId
import java.util.concurrent.atomic.AtomicReference

/**
 * Provider responsible for caching ad information and managing ad data lifecycle.
 *
 * This provider handles:
 * - Caching ad information with TTL (Time To Live)
 * - Loading ad information from the bid request flow
 * - Managing cached ad information state
 */
internal interface AdInfoCacheProvider {

    /**
     * Runs the three steps in order and stops at the first failure. A metadata or bid request
     * build failure comes back as a generic UnknownError, while a bid response failure returns its
     * own error. Failed loads leave any earlier cached entry in place.
     */
    suspend fun loadAdInfo(
        placementID: String,
        customTag: String? = null
    ): Result<CachedAdInfo, ErrorType>

    /**
     * Checks if the cached ad information is still valid based on TTL.
     *
     * @return `true` if cached ad information exists and is within TTL, `false` otherwise
     */
    fun isCacheValid(): Boolean

    /**
     * Checks if the cached ad information has a usable payload.
     *
     * The payload is valid when trackingEventPayload and adm are both not empty.
     *
     * @return `true` if cached ad information exists and its payload is valid, `false` otherwise
     */
    fun isPayloadValid(): Boolean

    /**
     * Removes cached ad information.
     */
    suspend fun removeAdInfo()

    /**
     * Only later loadAdInfo calls see this value, because each load reads the slot once at its
     * start; a new call replaces the previous information.
     */
    fun setAdapterInformation(info: MediationAdapterInfo)

    /**
     *
     * @property adInfo The cached ad information containing tracking payload and ad markup
     * @property timestamp The elapsed real-time timestamp when the ad information was cached
     */
    data class CachedAdInfo(
        val adInfo: AdInfo,
        val timestamp: Long = SystemClock.elapsedRealtime()
    )

    /**
     * Gets the currently cached ad information.
     *
     * This property provides access to the cached ad information without performing
     * any validation. Use [isCacheValid] or [isPayloadValid] to check if the cached
     * information is still valid before using it.
     *
     * @return The cached ad information or `null` if no ad information is currently cached
     */
    val adInfo: CachedAdInfo?

    /**
     * Default implementation of [AdInfoCacheProvider] that manages ad information cache
     * and loads ad data from the bid request flow.
     *
     * This implementation:
     * - Caches ad information with TTL (Time To Live)
     * - Loads ad information from the bid request flow
     * - Executes device metadata retrieval, bid request generation, and bid response generation
     *
     * @property generateClientMetadataUseCase Use case for retrieving device and client metadata
     * @property generateBidRequestUseCase Use case for generating bid requests
     * @property makeBidRequestUseCase Use case for making bid requests and parsing responses
     * @property displayBannerConfig Configuration containing TTL for cached ad information
     * @property displayMetricsProvider Provider for accessing display metrics
     */
    class Base(
        private val generateClientMetadataUseCase: DeviceMetadataProvider,
        private val generateBidRequestUseCase: GenerateBidRequestUseCase,
        private val makeBidRequestUseCase: MakeDisplayBannerBidRequestUseCase,
        private val placementConfigParser: PlacementConfigParser,
        private val displayBannerConfig: BannerStyle,
        private val displayMetricsProvider: DisplayMetricsProvider
    ) : AdInfoCacheProvider {

        // Holds the last successful load only; it starts null, a later success overwrites it and
        // removeAdInfo resets it.
        private val cachedAdInfo = AtomicReference<CachedAdInfo?>(null)
        // Null until setAdapterInformation is called, in which case the mediation name, versions
        // and floor price are sent as null.
        private val adapterInformation = AtomicReference<MediationAdapterInfo?>(null)

        override val adInfo: CachedAdInfo?
            get() = cachedAdInfo.get()

        // Age uses the monotonic elapsedRealtime clock, so wall-clock changes do not affect it.
        // Example: cached at 10,000 ms and checked at 12,500 ms gives an age of 2,500, which is
        // valid with a TTL of 3,000 but expired with a TTL of 2,500, because the comparison is
        // strict. An empty slot is never valid.
        override fun isCacheValid(): Boolean {
            val cachedState = cachedAdInfo.get() ?: return false
            val currentTime = SystemClock.elapsedRealtime()
            val cacheAge = currentTime - cachedState.timestamp
            return cacheAge < displayBannerConfig.TTL
        }

        // Looks only at content, not age, so a caller that needs a fresh and usable ad must also
        // check isCacheValid.
        override fun isPayloadValid(): Boolean {
            val cachedState = cachedAdInfo.get() ?: return false
            val adInfo = cachedState.adInfo ?: return false
            return adInfo.trackingEventPayload.isNotEmpty() && adInfo.adm.isNotEmpty()
        }

        // Clears only the cached ad; the adapter information stays for the next load.
        override suspend fun removeAdInfo() {
            cachedAdInfo.set(null)
        }

        override fun setAdapterInformation(info: MediationAdapterInfo) {
            this.adapterInformation.set(info)
        }

        override suspend fun loadAdInfo(
            placementID: String,
            customTag: String?
        ): Result<CachedAdInfo, ErrorType> {
            // Read once here, so calling setAdapterInformation while this suspend function runs
            // does not change the request already being built.
            val adapterInformation = adapterInformation.get()
            // Screen size and density are read on every load, so each request carries the current
            // display metrics.
            val displayMetrics = displayMetricsProvider.getDisplayMetrics()
            val displayWidth = displayMetrics.widthPixels
            val displayHeight = displayMetrics.heightPixels
            val displayDensity = displayMetrics.density

            // Get device metadata
            val deviceMetaDataResult = generateClientMetadataUseCase()
            // Any non-Ok metadata result ends the load before a request is built, and the cache is
            // left unchanged.
            if (deviceMetaDataResult !is Ok) {
                return Err(ErrorType.UnknownError())
            }

            // Generate bid request
            val bidRequestParams = GenerateBidRequestUseCase.GenerateBidRequestParams(
                adUnitType = AdUnit.RequestType.STANDARD,
                customTag = customTag,
                placementId = PlacementId(placementID),
                lastNonPacedAdRequestTs = 0L,
                prePauseMediaPosition = 0,
                headphoneStatus = HeadphoneMonitor.HeadphoneStatus.DISCONNECTED,
                deviceLatitude = 0.0,
                deviceLongitude = 0.0,
                deviceMetadata = deviceMetaDataResult.value,
                width = displayWidth,
                height = displayHeight,
                density = displayDensity,
                mediationName = adapterInformation?.mediationName,
                mediationVersion = adapterInformation?.mediationVersion,
                adapterVersion = adapterInformation?.adapterVersion,
                floorPrice = adapterInformation?.floorPrice
            )

            // A failed build is collapsed to UnknownError as well, and no network request is made.
            val bidRequestResult = generateBidRequestUseCase(bidRequestParams)
            if (bidRequestResult !is Ok) {
                return Err(ErrorType.UnknownError())
            }

            // Make bid request and get the bid response
            val bidResponseParams = MakeDisplayBannerBidRequestUseCase.Params(
                bidRequestData = bidRequestResult.value,
                placementId = PlacementId(placementID),
                retryAmount = 0
            )

            // This is the only branch that writes the cache.
            return when (val bidResponseResult = makeBidRequestUseCase(bidResponseParams)) {
                is Ok -> {
                    val vastAdInfo = AdInfo(bidResponseResult.value.vast)

                    // The timestamp defaults to elapsedRealtime when this object is built, which
                    // is after the response arrives, so the TTL counts from receipt and not from
                    // when the request was sent.
                    val cachedAdInfo = CachedAdInfo(adInfo = vastAdInfo)
                    // The cache is set before the config is parsed, so the new ad is stored even
                    // if header parsing fails.
                    this.cachedAdInfo.set(cachedAdInfo)

                    // Parse and store placement config from the bid response headers
                    val placementConfigResult = placementConfigParser.parse(bidResponseResult.value.headers)
                    // A failed parse is ignored and the load still returns Ok with the cached ad.
                    if (placementConfigResult is Ok) {
                        PlacementConfigProvider.addPlacementConfig(
                            placementId = PlacementId(placementID),
                            config = placementConfigResult.value
                        )
                    }

                    Ok(cachedAdInfo)
                }

                is Err -> {
                    // Forwards the response error unchanged, unlike the earlier steps.
                    Err(bidResponseResult.error)
                }
            }
        }
    }
}
