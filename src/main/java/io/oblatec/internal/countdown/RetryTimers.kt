/*
 * Builds a SecondsCountDownTimer whose only finish action is the given callback, returned without
 * being started.
 */
package io.oblatec.internal.countdown

/**
 * Creates a countdown timer that triggers a callback when finished.
 *
 * @param waitMillis the initial countdown duration in milliseconds
 * @param callback the callback to execute when the timer completes
 */
fun getRetryTimer(waitMillis: Long, callback: () -> Unit): SecondsCountDownTimer =
    object : SecondsCountDownTimer(waitMillis) {

        /**
         * Called when the countdown completes.
         */
        override fun onFinish() {
            // Runs once the timer reaches its end.
            callback.invoke()
        }
    }
