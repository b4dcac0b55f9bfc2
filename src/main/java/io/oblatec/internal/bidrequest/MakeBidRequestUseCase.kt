/*
 * Sends one bid request through networkManager.oblatecSDKApi and maps the outcome to a Result of
 * BidResponse or ErrorType. An exception from the call is caught as Err. Both outcomes then pass
 * through transformNetworkErrors and are split by HTTP status. Only a 200 with a body yields Ok;
 * other statuses become ServerError, and Err becomes NetworkError.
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
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.domain.PlacementId

internal class MakeBidRequestUseCase(
    private val networkManager: NetworkManager,
    private val appKeyHolder: AppKeyHolder,
    private val bundleId: String
) : ServiceResultMapper<BidResponse, MakeBidRequestUseCase.Params>() {
    /**
     * retryAmount and placementId are forwarded unchanged; placementType is sent as its
     * headerValue rather than the enum itself.
     */
    data class Params(
        val bidRequestData: BidRequestData,
        val requestId: String,
        val placementId: PlacementId,
        val placementType: InternalPlacementType,
        val retryAmount: Int
    )

    override suspend fun execute(params: Params): Result<BidResponse, ErrorType> {
        val result = try {
            // The caller's request id is sent, so a retry of one request carries the same id.
            val apiResponse = networkManager.oblatecSDKApi.getBidRequest(
                params.bidRequestData,
                params.requestId,
                params.retryAmount,
                appKeyHolder.appKey,
                bundleId,
                placementId = params.placementId,
                placementType = params.placementType.headerValue
            )
            Ok(apiResponse)
        } catch (exception: Exception) {
            // Catching Exception keeps failures from the suspend call inside the Result instead of
            // letting them propagate to the caller.
            Err(exception)
        }

        return when (val networkResult = result.transformNetworkErrors()) {
            is Ok -> {
                val response = networkResult.value
                // Only exactly 200 counts as success, so a 201 or 204 falls to the else branch as
                // ServerError with that code.
                if (response.code() == 200) {
                    val json = response.body()
                    // A successful status without a body is treated as a server error
                    if (json != null) {
                        Ok(BidResponse(response.headers(), json))
                    } else {
                        Err(ErrorType.ServerError(500, null))
                    }
                } else {
                    // The raw status and error body are kept, so a 404 becomes ServerError(404,
                    // errorBody).
                    Err(ErrorType.ServerError(response.code(), response.errorBody()))
                }
            }
            is Err -> Err(ErrorType.NetworkError(networkResult.error))
        }
    }
}
