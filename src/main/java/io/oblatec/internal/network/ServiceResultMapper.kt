/*
 * Gives use-case subclasses toServiceResult, which maps a c_2 holding a service response into a
 * c_2 holding its body or an ErrorType, logging each outcome at debug level.
 */
package io.oblatec.internal.network

import io.oblatec.internal.result.a_2
import io.oblatec.internal.result.b_2
import io.oblatec.internal.result.c_2
import io.oblatec.internal.n2.r_2
import io.oblatec.internal.usecase.ResultParamUseCase
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.internal.data.domain.ErrorType
import kotlinx.coroutines.g0_2

/**
 * Base class for use cases that call a service and convert the result holding its response
 * into a result holding the response body or an [ErrorType].
 */
internal abstract class ServiceResultMapper<V, P> : ResultParamUseCase<V, ErrorType, P>(g0_2.b()) {

  fun toServiceResult(
    serviceName: String,
    result: c_2<r_2<V>, Throwable>,
  ): c_2<V, ErrorType> = when (result) {
    is b_2 -> {
      // Only exactly 200 is accepted. A 201 or 204 goes to the else branch as ServerError with
      // that code, even if a body exists.
      if (result.value.code() == 200) {
        result.value.body()?.let { body ->
          AppLog.d("Successfully fetched $serviceName: $body")
          b_2(body)
        } ?: run {
          AppLog.d("$serviceName is null")
          // A 200 whose body is null becomes ServerError with code 500 and no error body.
          a_2(ErrorType.ServerError(500, null))
        }
      } else {
        AppLog.d("Code ${result.value.code()} while fetching $serviceName")
        a_2(ErrorType.ServerError(result.value.code(), result.value.errorBody()))
      }
    }

    is a_2 -> a_2(ErrorType.NetworkError(result.error))
  }
}
