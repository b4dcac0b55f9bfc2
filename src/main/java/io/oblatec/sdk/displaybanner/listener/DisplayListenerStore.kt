/*
 * Holds the app's DisplayListener of one display banner unit.
 */
package io.oblatec.sdk.displaybanner.listener

/**
 * Base keeps a single listener. Setting one replaces the previous listener, and setting null
 * clears it.
 */
internal interface DisplayListenerStore {
    fun setListener(listener: DisplayListener?)

    fun getListener(): DisplayListener?

    class Base : DisplayListenerStore {
        // Volatile, so a listener set on one thread is seen by a getListener on another.
        @Volatile
        private var listener: DisplayListener? = null

        override fun setListener(listener: DisplayListener?) {
            this.listener = listener
        }

        override fun getListener(): DisplayListener? = listener
    }
}
