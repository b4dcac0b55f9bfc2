/*
 * Declares the SDK's debug, info, warning and error logging calls. Each level takes a message, a
 * throwable, or both. Overloads differ by whether the Throwable or the String comes first, so
 * calls with a message and a throwable resolve without clashing.
 */
package io.oblatec.internal.logging

/**
 * Logging facade for the SDK.
 */
interface SdkLogger {
  /**
   * Logs an [Throwable], optionally with a message.
   */
    fun d(e: Throwable, message: String? = null)
    /**
     * Logs an informational Throwable, optionally with a message.
     */
    fun i(e: Throwable, message: String? = null)

    /**
   * Logs a warning [Throwable], optionally with a message.
   */
  fun w(throwable: Throwable, message: String? = null)

  /**
   * Logs an error [Throwable], optionally with a message.
   */
  fun e(throwable: Throwable, message: String? = null)

  /**
   * Logs a debug message.
   */
  fun d(message: String)

  /**
   * Logs an informational message.
   */
  fun i(message: String)

  /**
   * Logs a warning message.
   */
  fun w(message: String)

  /**
   * Logs an error message with an optional throwable.
   */
  fun e(message: String, throwable: Throwable? = null)

  /**
   * Logs a debug message with a throwable.
   */
  fun d(message: String, e: Throwable)

  /**
   * Logs an info message with a throwable.
   */
  fun i(message: String, e: Throwable)

  /**
   * Logs a warning message with a throwable.
   */
  fun w(message: String, e: Throwable)
}
