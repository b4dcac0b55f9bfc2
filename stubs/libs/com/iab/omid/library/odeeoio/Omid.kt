/*
 * Stand-in for the Open Measurement SDK entry point, which is not served by any registry.
 * It only records that the library was activated.
 */
package com.iab.omid.library.odeeoio

import android.content.Context

object Omid {
    @Volatile
    private var active = false

    @JvmStatic
    fun isActive(): Boolean = active

    @JvmStatic
    fun activate(context: Context) {
        active = true
    }
}
