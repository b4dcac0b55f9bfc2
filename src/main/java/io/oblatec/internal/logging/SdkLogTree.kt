/*
 * Passes a log call on only if its priority meets the minimum set by OblatecSDK.level, and prints it
 * under TAG whatever tag the caller gave.
 */
package io.oblatec.internal.logging

import android.util.Log
import timber.log.Timber
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.common.LogLevel

/**
 * Log tree that only lets through priorities enabled by [OblatecSDK.level].
 *
 * Wrappers such as [AppLog] log through the planted trees. When the SDK level
 * is [LogLevel.None], only errors and higher priorities are printed. Every line is printed under [TAG].
 */
class SdkLogTree : Timber.DebugTree() {
  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    val minimumPriority =
      when (OblatecSDK.level) {
        LogLevel.None -> Log.ERROR
        LogLevel.Info -> Log.INFO
        LogLevel.Debug -> Log.DEBUG
      }

    // With LogLevel.Info the minimum is Log.INFO (4), so a DEBUG (3) call returns here while a
    // WARN (5) call is printed.
    if (priority < minimumPriority) return

    printLog(priority, TAG, message, t)
  }

  internal fun printLog(priority: Int, tag: String?, message: String, t: Throwable?) {
    // Calls the superclass implementation directly, so this path skips the level check in the
    // override above.
    super.log(priority, tag, message, t)
  }

  companion object {
    val TAG = "OblatecSDK"
  }
}
