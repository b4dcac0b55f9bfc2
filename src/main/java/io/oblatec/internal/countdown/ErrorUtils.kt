/*
 * Turns a failed network result into either a final error or a retry. processError logs according
 * to the kind of error. For HTTP 400, 401, 403 and 404 it returns at once with a parsed or unknown
 * error; otherwise it hands the result to RetryManager. parseError decodes a server error body
 * into AppConfigError using the NetworkManager converter.
 */
package io.oblatec.internal.countdown

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RetryManager
import io.oblatec.internal.result.Err
import io.oblatec.sdk.internal.data.domain.ErrorType
import okhttp3.ResponseBody

internal object ErrorUtils {
    /**
     * Returns null when RetryManager.retryFetch reports a retry, and an Err holding the original
     * error when it does not.
     */
    suspend fun processError(
        result: Err<ErrorType>,
        retryManager: RetryManager,
        networkManager: NetworkManager,
        targetString: String,
    ): Err<Throwable>? {
        when (val error = result.error) {
            is ErrorType.ServerError -> {
                when (error.code) {
                    // These client errors are never retried, and a parseable body becomes the
                    // returned error.
                    400, 401, 403, 404 -> {
                        val parsedError = parseError(networkManager, error.errorBody)

                        val authHint = if (error.code == 401 || error.code == 403) {
                            " - verify your OblatecSDK app key is valid and authorized for this bundle"
                        } else {
                            ""
                        }

                        if (parsedError != null) {
                            parsedError.message?.let { AppLog.warn(it) }
                            AppLog.warn("$targetString rejected by server (HTTP ${error.code}, code=${parsedError.code})$authHint")
                            return Err(parsedError)
                        } else {
                            AppLog.warn("$targetString rejected by server (HTTP ${error.code}) with no parseable body$authHint")
                            return Err(ErrorType.UnknownError())
                        }
                    }

                    in 500..599 -> {
                        // 5xx codes, other server codes and network errors only log, if at all,
                        // and then fall through to the retry step below.
                        AppLog.debug("General error")
                        AppLog.warn("$targetString server error (HTTP ${error.code})")
                        parseError(networkManager, error.errorBody)?.message?.let { AppLog.warn(it) }
                    }
                }
            }

            is ErrorType.NetworkError -> { // internet errors/timeouts
            }

            else -> {
                AppLog.warn("General error")
                AppLog.warn("Unexpected error while fetching $targetString: ${error.javaClass.simpleName}: ${error.message}")
            }
        }

        val isRetried = retryManager.retryFetch(result, targetString)

        if (!isRetried) {
            return Err(result.error)
        }
        return null
    }

    internal fun parseError(
        networkManager: NetworkManager,
        errorBody: ResponseBody?,
    ): AppConfigError? {
        val errorConverter =
            networkManager.converter(AppConfigError::class.java)

        return try {
            // A null body gives null, and a conversion failure is logged and also gives null.
            errorBody?.let { errorConverter.convert(it) }
        } catch (e: Exception) {
            AppLog.warn(e, e.message)
            null
        }
    }

    /**
     * Extending Throwable lets the parsed body be returned inside Err<Throwable>. The JSON fields
     * error_code and error fill code and message.
     */
    data class AppConfigError(
        @Expose
        @SerializedName("error_code")
        val code: Int?,
        @Expose
        @SerializedName("error")
        override val message: String?,
    ) : Throwable()
}
