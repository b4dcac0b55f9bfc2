/*
 * How much the SDK logs.
 */
package io.oblatec.sdk.common

enum class LogLevel { None, Info, Debug }
