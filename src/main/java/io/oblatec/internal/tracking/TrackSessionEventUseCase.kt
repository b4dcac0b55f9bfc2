/*
 * Sends one session event to the SDK API and turns the outcome into a service result. The call's
 * outcome is wrapped as Ok or Err, passed through transformNetworkErrors, then handed to the
 * inherited toServiceResult under the "TrackSessionEvent" label.
 */
package io.oblatec.internal.tracking

import io.oblatec.internal.countdown.transformNetworkErrors
import io.oblatec.internal.events.SessionEvent
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.network.ServiceResultMapper
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.domain.ErrorType
import okhttp3.ResponseBody

/*
    use case that contains all the info you need to call an API
 */
internal class TrackSessionEventUseCase(
    private val sdkApi: SdkApi
) : ServiceResultMapper<ResponseBody, TrackSessionEventUseCase.Params>() {

    override suspend fun execute(params: Params): Result<ResponseBody, ErrorType> {
        // Any Exception from the call becomes Err instead of propagating, so the mapper receives
        // both success and failure.
        val response = try {
            Ok(sdkApi.trackSessionEvent(params.url, params.sessionEvent, params.eventRetryCount))
        } catch (e: Exception) {
            Err(e)
        }
        return toServiceResult("TrackSessionEvent", response.transformNetworkErrors())
    }

    data class Params(
        val url: String?,
        val sessionEvent: SessionEvent,
        val eventRetryCount: Int
    )
}
