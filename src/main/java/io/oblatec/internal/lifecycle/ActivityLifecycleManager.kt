/*
 * Tracks the app's current Activity through Application lifecycle callbacks and forwards each
 * callback to the registered listeners. register must run before any callbacks arrive. It keeps
 * the Application weakly so that unregister can detach the callbacks later. unregister also drops
 * every listener and the tracked activity. The inner callbacks keep currentActivity on the latest
 * created or resumed activity and report a transition when it moves from one live activity to a
 * different one. An exception thrown by one listener is logged and does not stop the remaining
 * listeners.
 */
package io.oblatec.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.oblatec.internal.logging.AppLog
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal class ActivityLifecycleManager {
  private val callbacks = ActivityCallbacks()
  private val listeners = CopyOnWriteArrayList<ActivityLifecycleListener>()
  /**
   * Held weakly so the tracked activity can still be garbage collected; it is null before the
   * first callback, after unregister, and after the tracked activity is destroyed.
   */
  private var currentActivity: WeakReference<Activity>? = null
  private var registeredApplication: WeakReference<Application>? = null
  private var registered = false

  fun register(
    application: Application,
    currentActivity: Activity? = null,
  ) {
    // A repeated call is ignored, so the first application keeps its single callback registration
    // and a later currentActivity argument is dropped.
    if (registered) {
      AppLog.w("ActivityLifecycleManager already registered")
      return
    }

    registeredApplication = WeakReference(application)
    application.registerActivityLifecycleCallbacks(callbacks)
    registered = true

    currentActivity?.let {
      this.currentActivity = WeakReference(it)
    }

    AppLog.i("ActivityLifecycleManager registered")
  }

  fun unregister() {
    if (!registered) return

    // If the application was already collected, no unregister call reaches it, but the local state
    // below is still reset.
    registeredApplication?.get()?.unregisterActivityLifecycleCallbacks(callbacks)
    registered = false
    listeners.clear()
    currentActivity = null
    registeredApplication = null

    AppLog.i("ActivityLifecycleManager unregistered")
  }

  fun addListener(listener: ActivityLifecycleListener) {
    // Duplicates are skipped so a listener added twice still gets each callback only once.
    if (!listeners.contains(listener)) {
      listeners.add(listener)
    }
  }

  fun removeListener(listener: ActivityLifecycleListener) {
    listeners.remove(listener)
  }

  private inner class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(
      activity: Activity,
      savedInstanceState: Bundle?,
    ) {
      val previous = currentActivity?.get()
      currentActivity = WeakReference(activity)

      // Fires only on meaningful activity-to-activity transitions.
      // Skip when previous reference was already released by the GC.
      if (previous != null && previous !== activity) {
        AppLog.d(
          "ActivityLifecycleManager: transition " +
            "${previous::class.java.simpleName} -> ${activity::class.java.simpleName}",
        )
        notifyListeners {
          it.onActivityTransition(previous, activity)
        }
      }

      notifyListeners { it.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityStarted(activity: Activity) {
      notifyListeners { it.onActivityStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
      val previous = currentActivity?.get()
      // Re-anchor currentActivity on resume and report the transition when it changed.
      currentActivity = WeakReference(activity)
      if (previous != null && previous !== activity) {
        // A transition is reported only when a different live activity was tracked. For example,
        // after A is destroyed and B resumes, B is recorded but no transition is reported.
        AppLog.d(
          "ActivityLifecycleManager: transition (resume) " +
            "${previous::class.java.simpleName} -> ${activity::class.java.simpleName}",
        )
        notifyListeners {
          it.onActivityTransition(previous, activity)
        }
      }
      notifyListeners { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
      // Keep a live reference when the previous one was cleared or collected.
      if (currentActivity?.get() == null) {
        currentActivity = WeakReference(activity)
      }
      notifyListeners { it.onActivityPaused(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
      notifyListeners { it.onActivityStopped(activity) }
    }

    override fun onActivitySaveInstanceState(
      activity: Activity,
      outState: Bundle,
    ) {
      notifyListeners { it.onActivitySaveInstanceState(activity, outState) }
    }

    override fun onActivityDestroyed(activity: Activity) {
      if (currentActivity?.get() === activity) {
        // Do not transition to another Activity here; the next resume callback re-anchors the reference.
        currentActivity = null
      }
      notifyListeners { it.onActivityDestroyed(activity) }
    }
  }

  /**
   * Iterates a snapshot of the copy-on-write list, so a listener may add or remove listeners
   * during a callback without breaking the loop.
   */
  private fun notifyListeners(action: (ActivityLifecycleListener) -> Unit) {
    listeners.forEach { listener ->
      try {
        action(listener)
      } catch (e: Exception) {
        AppLog.e("ActivityLifecycleManager: error notifying listener", e)
      }
    }
  }
}
