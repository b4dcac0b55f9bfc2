/*
 * Keeps a whole-second remaining count in step with an Android CountDownTimer ticking every 300
 * ms, leaving onFinish to subclasses.
 */
package io.oblatec.internal.countdown

import android.os.CountDownTimer

/**
 * A CountDownTimer that tracks remaining time in whole seconds.
 *
 * @param waitMillis the initial duration in milliseconds
 */
abstract class SecondsCountDownTimer(waitMillis: Long) : CountDownTimer(waitMillis, 300) {

    /**
     * Current remaining seconds.
     */
    var remainingSeconds: Long = waitMillis / 1000

    /**
     * Updates [remainingSeconds] based on the timer tick.
     */
    override fun onTick(millisUntilFinished: Long) {
        // Integer division floors, so 2_999 ms left reads as 2 seconds.
        remainingSeconds = millisUntilFinished / 1000
    }
}
