/*
 * Pairs a numeric player error code with an optional exception, which defaults to null.
 */
package io.oblatec.internal.audioplayer

internal data class PlayerErrorData(
    val errorCode: Int,
    val error: Exception? = null,
)
