/*
 * Counts the attempts of one fetch and waits between them, giving up after the last one.
 */
package io.oblatec.internal.network

import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.result.Err
import kotlinx.coroutines.delay

internal class RetryManager(private val maxRetries: Int = 3, private val retryDelayMillis: Long = 1000) {
    /** How many retries were made so far; sent with each request. */
    var retryAmount: Int = 0
        private set

    /** Returns true after waiting when another attempt may be made. */
    suspend fun retryFetch(result: Err<*>, tag: String): Boolean {
        if (retryAmount >= maxRetries) {
            AppLog.w("$tag failed after $retryAmount retries: ${result.error}")
            return false
        }
        retryAmount++
        delay(retryDelayMillis * retryAmount)
        return true
    }
}
