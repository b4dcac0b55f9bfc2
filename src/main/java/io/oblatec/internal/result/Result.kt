/*
 * Outcome of an operation: Ok holding its value, or Err holding its error.
 */
package io.oblatec.internal.result

sealed class Result<out V, out E>

data class Ok<out V>(val value: V) : Result<V, Nothing>()

data class Err<out E>(val error: E) : Result<Nothing, E>()
