/*
 * Fetches the global configuration from the server.
 */
package io.oblatec.internal.globalconfig

import io.oblatec.internal.countdown.transformNetworkErrors
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.network.ServiceResultMapper
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.GlobalConfig
import io.oblatec.sdk.internal.data.domain.ErrorType

/**
 * The class only needs the API. The retry count is passed to it through Params for each call.
 */
internal class FetchGlobalConfigUseCase(private val sdkApi: SdkApi) :
    ServiceResultMapper<GlobalConfig, FetchGlobalConfigUseCase.Params>() {
    /**
     * retryAmount is sent to the server as the X-Retry-Count header.
     */
    data class Params(val retryAmount: Int)

    override suspend fun execute(params: Params): Result<GlobalConfig, ErrorType> {
        val response = try {
            // Any exception thrown by the call is caught and wrapped in Err, so it does not escape
            // execute.
            Ok(sdkApi.getGlobalConfig(params.retryAmount))
        } catch (exception: Exception) {
            Err(exception)
        }
        /**
         * The wrapped outcome goes through transformNetworkErrors, and toServiceResult then maps
         * it under the tag "GlobalConfig".
         */
        return toServiceResult("GlobalConfig", response.transformNetworkErrors())
    }
}
