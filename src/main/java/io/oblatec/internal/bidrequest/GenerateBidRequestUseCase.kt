/*
 * Builds the bid request of a display banner: the request that BidRequestDataProvider builds,
 * with the screen's size and density and the mediation adapter's information added.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.audioplayer.HeadphoneMonitor.HeadphoneStatus
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.device.DeviceMetadata
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.usecase.ResultParamUseCase
import io.oblatec.internal.userdata.ConsentDataManager
import io.oblatec.internal.userdata.SdkIdentifier
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.domain.PlacementId
import kotlinx.coroutines.Dispatchers

internal class GenerateBidRequestUseCase(
    private val sdkIdentifier: SdkIdentifier,
    consentDataManager: ConsentDataManager,
    configManager: ConfigManager,
    sessionManager: SessionManager,
) : ResultParamUseCase<BidRequestData, Throwable, GenerateBidRequestUseCase.GenerateBidRequestParams>(Dispatchers.IO) {
    private val bidRequestDataProvider =
        BidRequestDataProvider(sdkIdentifier, consentDataManager, configManager, sessionManager)

    /**
     * Builds the base request through the provider and then overlays this banner's screen and
     * mediation values onto it.
     */
    override suspend fun execute(params: GenerateBidRequestParams): Result<BidRequestData, Throwable> {
        // The provider always gets a zero retry delay and a zero retry amount here, whatever the
        // caller passed; the other fields are copied across from params.
        val result = bidRequestDataProvider.execute(
            BidRequestDataProvider.Params(
                requestType = params.adUnitType,
                customTag = params.customTag,
                placementId = params.placementId,
                retryDelay = 0L,
                retryAmount = 0,
                headphoneStatus = params.headphoneStatus,
                lat = params.deviceLatitude,
                lon = params.deviceLongitude,
                clientMetadata = params.deviceMetadata,
            )
        )
        // A failure from the provider is returned as it is, so nothing is overlaid on a request
        // that was not built.
        if (result !is Ok) return result
        // Three parts of the provider's request are replaced: application with the mediation name
        // and versions, device with width, height and density, and placement's floorPrice with the
        // one in params, so a null floorPrice leaves the placement with null there.
        return Ok(
            result.value.copy(
                application = buildApplication(sdkIdentifier, params.mediationName, params.mediationVersion, params.adapterVersion),
                device = buildDevice(params.deviceMetadata, params.headphoneStatus, params.width, params.height, params.density),
                placement = result.value.placement.copy(floorPrice = params.floorPrice),
            )
        )
    }

    /**
     * Holds what the provider needs plus the screen size, density, mediation fields and floor
     * price that only this use case adds.
     */
    data class GenerateBidRequestParams(
        val adUnitType: AdUnit.RequestType,
        val customTag: String?,
        val placementId: PlacementId,
        val lastNonPacedAdRequestTs: Long,
        val prePauseMediaPosition: Int,
        val headphoneStatus: HeadphoneStatus,
        val deviceLatitude: Double,
        val deviceLongitude: Double,
        val deviceMetadata: DeviceMetadata,
        val width: Int,
        val height: Int,
        val density: Float,
        val mediationName: String?,
        val mediationVersion: String?,
        val adapterVersion: String?,
        val floorPrice: String?,
    )
}
