/*
 * Sends a display-banner bid request through getDisplayBidRequest and maps it to a Result as
 * MakeBidRequestUseCase does. A thrown exception becomes Err, and the result then passes through
 * transformNetworkErrors. A 200 with a body becomes Ok(BidResponse) and any other status becomes
 * ServerError. An Err from the network step becomes NetworkError.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.countdown.transformNetworkErrors
import io.oblatec.internal.di.AppKeyHolder
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.ServiceResultMapper
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.BidResponse
import io.oblatec.sdk.internal.data.domain.ErrorType
import io.oblatec.sdk.internal.data.domain.PlacementId
import java.util.UUID

internal class MakeDisplayBannerBidRequestUseCase(
    private val networkManager: NetworkManager,
    private val appKeyHolder: AppKeyHolder,
    private val bundleId: String
) : ServiceResultMapper<BidResponse, MakeDisplayBannerBidRequestUseCase.Params>() {
    /**
     * There is no placement type field because the type is fixed to "display_banner" inside
     * execute.
     */
    data class Params(
        val bidRequestData: BidRequestData,
        val placementId: PlacementId,
        val retryAmount: Int
    )

    override suspend fun execute(params: Params): Result<BidResponse, ErrorType> {
        val result = try {
            // The literal "display_banner" is sent twice, once positionally and once as
            // placementType. Each call also gets a fresh random UUID.
            val apiResponse = networkManager.oblatecSDKApi.getDisplayBidRequest(
                params.bidRequestData,
                UUID.randomUUID().toString(),
                params.retryAmount,
                "display_banner",
                appKeyHolder.appKey,
                bundleId,
                placementId = params.placementId,
                placementType = "display_banner"
            )

            Ok(apiResponse)
        } catch (exception: Exception) {
            // Any Exception from the call is turned into Err here, so execute returns a Result
            // instead of throwing.
            Err(exception)
        }

        return when (val networkResult = result.transformNetworkErrors()) {
            is Ok -> {
                val response = networkResult.value
                // Any status other than exactly 200, such as 204 or 503, ends as ServerError
                // carrying that code and the error body.
                if (response.code() == 200) {
                    val json = response.body()
                    // A successful status without a body is treated as a server error
                    if (json != null) {
                        Ok(BidResponse(response.headers(), json))
                    } else {
                        Err(ErrorType.ServerError(500, null))
                    }
                } else {
                    Err(ErrorType.ServerError(response.code(), response.errorBody()))
                }
            }
            is Err -> Err(ErrorType.NetworkError(networkResult.error))
        }
    }
}
