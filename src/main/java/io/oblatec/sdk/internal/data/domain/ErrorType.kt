/*
 * Why a request to the SDK's server failed: an HTTP status with its error body, a network failure
 * with its cause, or an unknown error.
 */
package io.oblatec.sdk.internal.data.domain

import okhttp3.ResponseBody

sealed class ErrorType(message: String?) : Exception(message) {
    class ServerError(val code: Int, val errorBody: ResponseBody?) : ErrorType("Server error $code")

    class NetworkError(override val cause: Throwable) : ErrorType(cause.message)

    class UnknownError : ErrorType("Unknown error")
}
