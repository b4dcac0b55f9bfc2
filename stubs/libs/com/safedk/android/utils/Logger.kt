/*
 * Stand-in for the logger that an app-side instrumentation tool injects into launch calls (not
 * served by any registry): it writes the line to logcat.
 */
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
