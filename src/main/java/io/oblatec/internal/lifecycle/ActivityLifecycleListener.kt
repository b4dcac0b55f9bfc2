/*
 * Receives the activity callbacks that ActivityLifecycleManager forwards; each one is optional.
 */
package io.oblatec.internal.lifecycle

import android.app.Activity
import android.os.Bundle

internal interface ActivityLifecycleListener {
    /**
     * The only callback given two activities, the one left and the one now current.
     */
    fun onActivityTransition(previous: Activity, current: Activity) {}
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    fun onActivityStarted(activity: Activity) {}
    fun onActivityResumed(activity: Activity) {}
    fun onActivityPaused(activity: Activity) {}
    fun onActivityStopped(activity: Activity) {}
    /**
     * outState is non-null, while savedInstanceState in onActivityCreated may be null, as in
     * Application.ActivityLifecycleCallbacks.
     */
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    fun onActivityDestroyed(activity: Activity) {}
}
