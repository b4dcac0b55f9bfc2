/*
 * Turns internal load errors into public load-fail reasons: server errors by HTTP status code,
 * network errors by the type of their cause, and unknown errors straight to UnknownError.
 */
package io.oblatec.internal.error

import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.internal.data.domain.ErrorType
import java.io.IOException
import java.net.SocketException

internal interface LoadFailMapper {
    fun map(error: ErrorType): LoadFailReason

    class DefaultLoadFailMapper : LoadFailMapper {
        override fun map(error: ErrorType): LoadFailReason {
            // Because it is the return value, this when must cover every ErrorType subtype, so a
            // new subtype will not compile until it gets a branch here.
            return when (error) {
                is ErrorType.ServerError -> mapStatusCode(error.code)
                is ErrorType.NetworkError -> mapThrowable(error.cause)
                is ErrorType.UnknownError -> LoadFailReason.UnknownError
            }
        }

        private fun mapStatusCode(code: Int): LoadFailReason {
            // For example, 204 means there is no ad to serve, while a 403 or 503 falls through to
            // else and becomes UnknownError.
            return when (code) {
                204 -> LoadFailReason.NoAvailableAd
                400, 401 -> LoadFailReason.AuthenticationError
                404 -> LoadFailReason.InternalError
                500 -> LoadFailReason.InternalError
                else -> LoadFailReason.UnknownError
            }
        }

        private fun mapThrowable(t: Throwable): LoadFailReason {
            return when (t) {
                is SocketException,
                is IOException,
                -> LoadFailReason.InternalError

                else -> LoadFailReason.UnknownError
            }
        }
    }
}
