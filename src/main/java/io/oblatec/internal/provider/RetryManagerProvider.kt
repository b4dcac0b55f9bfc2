/*
 * Hands out a new retry manager for each fetch.
 */
package io.oblatec.internal.provider

internal fun interface RetryManagerProvider<T> {
    fun get(): T
}
