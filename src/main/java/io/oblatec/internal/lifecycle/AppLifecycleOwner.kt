/*
 * Exposes a LifecycleOwner whose state is driven by explicit onCreate, onStart, onResume and
 * onDestroyed calls, with each change made under one lock. onCreate swaps in a fresh
 * LifecycleRegistry, which starts a new cycle after a destroy. onStart and onResume leave a
 * destroyed registry unchanged.
 */
package io.oblatec.internal.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.oblatec.internal.logging.AppLog

internal class AppLifecycleOwner : LifecycleOwner {

    private val lock = Any()
    
    /**
     * Volatile so the lifecycle getter, which does not take the lock, sees the latest registry
     * swap.
     */
    @Volatile
    private var _lifecycle = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = _lifecycle

    fun onCreate() {
        synchronized(lock) {
            // Observers added to the previous registry are not carried over to this one.
            _lifecycle = LifecycleRegistry(this)
            _lifecycle.currentState = Lifecycle.State.CREATED
        }
    }

    fun onStart() {
        synchronized(lock) {
            if (_lifecycle.currentState != Lifecycle.State.DESTROYED) {
                _lifecycle.currentState = Lifecycle.State.STARTED
            }
        }
    }

    fun onResume() {
        synchronized(lock) {
            if (_lifecycle.currentState != Lifecycle.State.DESTROYED) {
                _lifecycle.currentState = Lifecycle.State.RESUMED
            }
        }
    }
    
    fun onDestroyed() {
        synchronized(lock) {
            AppLog.i("onDestroyed")
            _lifecycle.currentState = Lifecycle.State.DESTROYED
        }
    }
    
    internal fun setLifecycleRegistry(newValue: LifecycleRegistry) {
        synchronized(lock) {
            AppLog.i("setLifecycleRegistry newValue: $newValue")
            _lifecycle = newValue
        }
    }
}
