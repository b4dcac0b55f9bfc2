/*
 * Forwards every SdkLogger call to Timber after checking isLoggingEnabled. Message-first and
 * throwable-first overloads reach the same Timber methods, always passing the throwable before the
 * message. The init block runs on first use of AppLog, so an SdkLogTree is in place before the
 * first message goes out, unless some tree was planted earlier.
 */
package io.oblatec.internal.logging

import timber.log.Timber

/**
 * SDK-facing static logger that routes to the planted log trees.
 *
 * All logging can be switched off with [isLoggingEnabled].
 */
object AppLog : SdkLogger, Logger {

  /**
   * Checked at the start of each override. When false, calls return before reaching Timber, whatever
   * level SdkLogTree would allow.
   */
  var isLoggingEnabled = true

  // Plant the SDK log tree unless a tree is already planted.
  init {
    // If the forest already holds any tree, no SdkLogTree is added here, and output depends on the
    // trees already planted.
    if (Timber.forest().isEmpty()) {
      Timber.plant(SdkLogTree())
    }
  }

  // ---------------------------------------------------------------------------
  // Message-first API
  // ---------------------------------------------------------------------------

  /**
   * Logs a message at DEBUG priority.
   */
  override fun d(message: String) {
    if (!isLoggingEnabled) return

    Timber.d(message)
  }

  /**
   * Logs a message at INFO priority.
   */
  override fun i(message: String) {
    if (!isLoggingEnabled) return

    Timber.i(message)
  }

  /**
   * Logs a message at WARN priority.
   */
  override fun w(message: String) {
    if (!isLoggingEnabled) return

    Timber.w(message)
  }

  /**
   * Logs a message at ERROR priority.
   *
   * @param message Message to emit.
   * @param throwable Optional throwable to include in the log output.
   */
  override fun e(message: String, throwable: Throwable?) {
    if (!isLoggingEnabled) return

    // The throwable may be null here, as with e(message) through the interface default, and is
    // still passed in the throwable position.
    Timber.e(throwable, message)
  }

  // ---------------------------------------------------------------------------
  // API with a required throwable
  // ---------------------------------------------------------------------------

  /**
   * Logs a throwable at DEBUG priority, optionally with a message.
   */
  override fun d(e: Throwable, message: String?) {
    if (!isLoggingEnabled) return

    Timber.d(e, message)
  }

  /**
   * Logs a throwable at INFO priority, optionally with a message.
   */
  override fun i(e: Throwable, message: String?) {
    if (!isLoggingEnabled) return

    Timber.i(e, message)
  }

  /**
   * Logs a warning message with a throwable.
   */
  override fun w(message: String, e: Throwable) {
    if (!isLoggingEnabled) return

    Timber.w(e, message)
  }

  /**
   * Logs a throwable at ERROR priority, optionally with a message.
   */
  override fun e(throwable: Throwable, message: String?) {
    if (!isLoggingEnabled) return

    Timber.e(throwable, message)
  }

  /**
   * Same forwarding as d(e, message). Only the parameter order differs to match the SdkLogger
   * overload.
   */
  override fun d(message: String, e: Throwable) {
    if (!isLoggingEnabled) return

    Timber.d(e, message)
  }

  override fun i(message: String, e: Throwable) {
    if (!isLoggingEnabled) return
    Timber.i(e, message)
  }

  override fun w(throwable: Throwable, message: String?) {
    if (!isLoggingEnabled) return

    Timber.w(throwable, message)
  }

  override fun debug(message: String) = d(message)

  override fun debug(e: Throwable, message: String) = d(e, message)

  override fun info(message: String) = i(message)

  override fun warn(message: String) = w(message)

  override fun warn(e: Throwable, message: String?) = w(e, message)
}
