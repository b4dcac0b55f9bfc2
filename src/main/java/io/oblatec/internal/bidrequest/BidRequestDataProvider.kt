/*
 * A use case that builds the full BidRequestData for one ad request. execute combines the caller's
 * Params (placement, retry settings, coordinates, headphone state, device metadata) with state
 * read from the injected SdkIdentifier, ConsentDataManager, ConfigManager and SessionManager and
 * from CustomAttributeProvider. It hands the user, request, application and device sections to the
 * top-level builders and assembles geo, volume, regulations and placement itself. Its only return
 * path wraps the data in Ok.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.audioplayer.HeadphoneMonitor.HeadphoneStatus
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.config.CustomAttributeProvider
import io.oblatec.internal.device.DeviceMetadata
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.usecase.ResultParamUseCase
import io.oblatec.internal.userdata.ConsentDataManager
import io.oblatec.internal.userdata.SdkIdentifier
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.Geo
import io.oblatec.sdk.internal.data.Placement
import io.oblatec.sdk.internal.data.Regulations
import io.oblatec.sdk.internal.data.Volume
import io.oblatec.sdk.internal.data.domain.PlacementId

import kotlinx.coroutines.Dispatchers

/**
 * The collaborators are read on every execute call, so each request reflects the consent data,
 * country and session ID current at that moment.
 */
internal class BidRequestDataProvider(
    val sdkIdentifier: SdkIdentifier,
    val consentDataManager: ConsentDataManager,
    val configManager: ConfigManager,
    val sessionManager: SessionManager,
) : ResultParamUseCase<BidRequestData, Throwable, BidRequestDataProvider.Params>(Dispatchers.IO) {
    override suspend fun execute(params: Params): Result<BidRequestData, Throwable> {
        // The country comes from the config, while latitude and longitude come from the caller's
        // Params.
        val geo =
            Geo(
                country = configManager.country,
                latitude = params.lat,
                longitude = params.lon,
            )

        val volume =
            Volume(
                level = params.clientMetadata.deviceVolumeLevel.toDouble(),
            )

        // orEmpty turns a null consent object or a null payload into an empty string, so this
        // field is never null.
        val regulations =
            Regulations(
                generalConsentData = consentDataManager.getGeneralConsentData()?.generalConsentPayload.orEmpty(),
            )

        // associate flattens the attributes into a key-to-value map; if two attributes share a
        // key, the later one replaces the earlier.
        val customAttributes = CustomAttributeProvider.getAll().associate { it.key to it.value }

        // A placement ID that does not parse as an Int, such as "abc" or a number beyond Int
        // range, becomes 0. A null custom tag becomes an empty string.
        return Ok(
            BidRequestData(
                user = buildUser(sdkIdentifier),
                request = buildRequest(sessionManager.sessionID, params.requestType, params.retryAmount, params.retryDelay),
                application = buildApplication(sdkIdentifier),
                placement =
                    Placement(
                        placementID = params.placementId.value.toIntOrNull() ?: 0,
                        customTag = params.customTag ?: "",
                    ),
                device = buildDevice(params.clientMetadata, params.headphoneStatus),
                geo = geo,
                volume = volume,
                regulations = regulations,
                customAttributes = customAttributes,
            ),
        )
    }

    /**
     * These are per-request inputs from the caller. lat and lon are non-null, so coordinates must
     * always be supplied, and the retry fields match the types that buildRequest expects.
     */
    data class Params(
        val requestType: AdUnit.RequestType,
        val customTag: String?,
        val placementId: PlacementId,
        val retryDelay: Long,
        val retryAmount: Int,
        val headphoneStatus: HeadphoneStatus,
        val lat: Double,
        val lon: Double,
        val clientMetadata: DeviceMetadata,
    )
}
