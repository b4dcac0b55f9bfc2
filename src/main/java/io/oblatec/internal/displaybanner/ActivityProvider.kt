/*
 * Keeps the current Activity behind a weak reference, so the provider alone never keeps it from
 * garbage collection; all three methods are synchronized, so set, get and clear can run from
 * different threads.
 */
package io.oblatec.internal.displaybanner

import android.app.Activity
import java.lang.ref.WeakReference

internal interface ActivityProvider {

    fun setActivity(activity: Activity)

    fun getActivity(): Activity?

    fun clearActivity()

    class WeakActivityProvider : ActivityProvider {
        private var activityRef: WeakReference<Activity>? = null

        @Synchronized
        override fun setActivity(activity: Activity) {
            activityRef = WeakReference(activity)
        }

        @Synchronized
        override fun getActivity(): Activity? = activityRef?.get()

        @Synchronized
        override fun clearActivity() {
            activityRef?.clear()
            activityRef = null
        }
    }
}
