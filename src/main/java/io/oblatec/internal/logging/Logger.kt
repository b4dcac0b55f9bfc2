/*
 * The SDK's worded log calls (debug, info, warn), which AppLog serves alongside SdkLogger's short
 * ones.
 */
package io.oblatec.internal.logging

interface Logger {
    fun debug(message: String)

    fun debug(e: Throwable, message: String)

    fun info(message: String)

    fun warn(message: String)

    fun warn(e: Throwable, message: String?)
}
