/*
 * Sends an internal tracking event, with its tracking parameters and retry count, to a given URL.
 * Failures are wrapped and mapped into a Result of response body or ErrorType.
 */
package io.oblatec.internal.tracking

import io.oblatec.internal.countdown.transformNetworkErrors
import io.oblatec.internal.tracking.TrackingParameters
import io.oblatec.internal.network.ServiceResultMapper
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.domain.ErrorType
import okhttp3.ResponseBody

internal class TrackInternalEventUseCase(private val sdkApi: SdkApi) :
    ServiceResultMapper<ResponseBody, TrackInternalEventUseCase.Params>() {
    /**
     * eventRetryCount is passed to the API call as it stands; nothing here increments or checks
     * it.
     */
    data class Params(
        val url: String,
        val parameters: TrackingParameters,
        val eventRetryCount: Int,
    )

    override suspend fun execute(params: Params): Result<ResponseBody, ErrorType> {
        /**
         * Catching Exception here turns a thrown failure into an Err. It then reaches
         * toServiceResult, through transformNetworkErrors, under the TrackInternalEvent label,
         * instead of escaping execute.
         */
        val response = try {
            Ok(sdkApi.trackInternalEvent(params.url, params.parameters, params.eventRetryCount))
        } catch (exception: Exception) {
            Err(exception)
        }
        return toServiceResult("TrackInternalEvent", response.transformNetworkErrors())
    }
}
