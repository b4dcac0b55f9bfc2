/*
 * Gives use-case subclasses toServiceResult, which maps a Result holding a service response into a
 * Result holding its body or an ErrorType, logging each outcome at debug level.
 */
package io.oblatec.internal.network

import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import retrofit2.Response
import io.oblatec.internal.usecase.ResultParamUseCase
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.internal.data.domain.ErrorType
import kotlinx.coroutines.Dispatchers

/**
 * Base class for use cases that call a service and convert the result holding its response
 * into a result holding the response body or an [ErrorType].
 */
internal abstract class ServiceResultMapper<V, P> : ResultParamUseCase<V, ErrorType, P>(Dispatchers.IO) {

  fun toServiceResult(
    serviceName: String,
    result: Result<Response<V>, Throwable>,
  ): Result<V, ErrorType> = when (result) {
    is Ok -> {
      // Only exactly 200 is accepted. A 201 or 204 goes to the else branch as ServerError with
      // that code, even if a body exists.
      if (result.value.code() == 200) {
        result.value.body()?.let { body ->
          AppLog.d("Successfully fetched $serviceName: $body")
          Ok(body)
        } ?: run {
          AppLog.d("$serviceName is null")
          // A 200 whose body is null becomes ServerError with code 500 and no error body.
          Err(ErrorType.ServerError(500, null))
        }
      } else {
        AppLog.d("Code ${result.value.code()} while fetching $serviceName")
        Err(ErrorType.ServerError(result.value.code(), result.value.errorBody()))
      }
    }

    is Err -> Err(ErrorType.NetworkError(result.error))
  }
}
