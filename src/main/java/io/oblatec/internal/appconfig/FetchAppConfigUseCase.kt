/*
 * Fetches the app configuration from the server.
 */
package io.oblatec.internal.appconfig

import io.oblatec.internal.countdown.transformNetworkErrors
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.network.ServiceResultMapper
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.domain.ErrorType

internal class FetchAppConfigUseCase(private val sdkApi: SdkApi) :
    ServiceResultMapper<AppConfig, FetchAppConfigUseCase.Params>() {
    data class Params(val retryAmount: Int)

    override suspend fun execute(params: Params): Result<AppConfig, ErrorType> {
        /**
         * Any Exception that the call throws is wrapped as Err, so it reaches toServiceResult
         * instead of leaving execute.
         */
        val response = try {
            Ok(sdkApi.getAppConfig(params.retryAmount))
        } catch (exception: Exception) {
            Err(exception)
        }
        /**
         * A synthetic 900 or 901 response becomes an Err holding an IOException first, so it is
         * mapped as a failure, not as a server reply.
         */
        return toServiceResult("AppConfig", response.transformNetworkErrors())
    }
}
