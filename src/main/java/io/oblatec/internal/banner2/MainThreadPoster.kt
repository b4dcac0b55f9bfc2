/*
 * Queues runnables onto the Android main thread through a Handler bound to the main Looper; post
 * returns before the runnable runs.
 */
package io.oblatec.internal.banner2

import android.os.Handler
import android.os.Looper

internal interface MainThreadPoster {
    fun post(runnable: Runnable)

    class HandlerPoster : MainThreadPoster {
        private val handler = Handler(Looper.getMainLooper())

        override fun post(runnable: Runnable) {
            handler.post(runnable)
        }
    }
}
