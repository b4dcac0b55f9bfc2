/*
 * Registers one-shot window-insets callbacks for each view. Callbacks queue in a shared map, and
 * the first callback for a view installs an insets listener on the main thread. That listener then
 * requests insets once the view is attached, and the next dispatch runs and clears the queued
 * callbacks. View work is moved to the main looper when called from another thread.
 */
package io.oblatec.internal.countdown

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

val viewListenersMap = ConcurrentHashMap<View, CopyOnWriteArrayList<(View, WindowInsetsCompat) -> Unit>>()
private val mainHandler = Handler(Looper.getMainLooper())

fun View.doOnApplyWindowInsets(f: (View, WindowInsetsCompat) -> Unit) {
    // The size check runs under the same lock that applyInsets uses to clear the list, so only the
    // call that starts a fresh list installs the listener.
    val shouldInstallListener = synchronized(viewListenersMap) {
        val listeners = viewListenersMap.getOrPut(this) { CopyOnWriteArrayList() }
        listeners.add(f)
        listeners.size == 1
    }
    if (!shouldInstallListener) {
        return
    }

    val installListener = {
        installDispatchListener(this)
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
        installListener()
    } else {
        mainHandler.post(installListener)
    }
}

private fun installDispatchListener(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v: View,
                                                      insets: WindowInsetsCompat ->
        dispatchInsets(v, insets)
    }
    // Asks for a fresh dispatch so the queued callbacks run without waiting for the next insets
    // change.
    view.requestApplyInsetsWhenAttached()
}

fun View.requestApplyInsetsWhenAttached() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        mainHandler.post { requestApplyInsetsWhenAttached() }
        return
    }

    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removes itself, so the request is made only on the first attach.
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(this@requestApplyInsetsWhenAttached)
            }

            override fun onViewDetachedFromWindow(v: View) {
                // no-op
            }
        })
    }
}

// Drops the view's pending listeners, then delivers the insets once to each of them, so a
// listener registered by one of them starts a fresh list and waits for the next dispatch.
fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    synchronized(viewListenersMap) {
        viewListenersMap.remove(v)?.forEach { listener ->
            listener(v, insets)
        }
    }
    // Passes the insets on to the view's own insets handling and returns that result.
    return ViewCompat.onApplyWindowInsets(v, insets)
}

private fun dispatchInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    return applyInsets(v, insets)
}
