/*
 * Sends an external tracking event to a URL the caller supplies. The outcome is reduced to a
 * Result holding either the response body or an ErrorType.
 */
package io.oblatec.internal.tracking

import io.oblatec.internal.countdown.transformNetworkErrors
import io.oblatec.internal.network.ServiceResultMapper
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.domain.ErrorType
import okhttp3.ResponseBody

internal class TrackExternalEventUseCase(private val sdkApi: SdkApi) :
    ServiceResultMapper<ResponseBody, TrackExternalEventUseCase.Params>() {
    data class Params(val url: String)

    override suspend fun execute(params: Params): Result<ResponseBody, ErrorType> {
        /**
         * Any Exception thrown by the API call becomes an Err. That Err goes through
         * transformNetworkErrors, then through toServiceResult with the TrackExternalEvent label,
         * so execute reports the failure as a value.
         */
        val response = try {
            Ok(sdkApi.trackExternalEvent(url = params.url))
        } catch (exception: Exception) {
            Err(exception)
        }
        return toServiceResult("TrackExternalEvent", response.transformNetworkErrors())
    }
}
