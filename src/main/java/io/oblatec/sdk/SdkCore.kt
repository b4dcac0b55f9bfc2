/*
 * Builds the SDK's component on the first call, starts the SDK through SdkInitializer and tells
 * the registered listeners how the start went. The app key is read from the app's manifest
 * meta-data io.oblatec.sdk.APP_KEY.
 */
package io.oblatec.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import io.oblatec.internal.di.DefaultSdkComponent
import io.oblatec.internal.di.SdkComponent
import io.oblatec.internal.lifecycle.ActivityLifecycleListener
import io.oblatec.internal.lifecycle.ActivityLifecycleManager
import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.sdk.common.SdkInitializationListener
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the SDK's built component, the started flag, the start listeners and a paused state that
 * is worked out from a count of started activities. initDi must have run once before appComponent
 * is read.
 */
internal class SdkCore {
    /**
     * A copy-on-write list lets listeners be added while the start coroutine is iterating it. A
     * listener added after the start result has been delivered is never called for that start.
     */
    private val listeners = CopyOnWriteArrayList<SdkInitializationListener>()
    /**
     * The SupervisorJob keeps one failing child from cancelling the scope. The SDK's main-thread
     * dispatcher is where the start result and the listener calls run.
     */
    private val scope = CoroutineScope(SupervisorJob() + OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER)
    private val activityLifecycleManager = ActivityLifecycleManager()
    private val pausedFlow = MutableStateFlow(false)
    /**
     * Changed only by initDi and pauseTracker. Each start adds one and each stop takes one away.
     */
    private var startedActivities = 0

    /**
     * Written from the start coroutine and readable from any thread. It becomes true only on an Ok
     * result and is never set back to false.
     */
    @Volatile
    var isInitialized: Boolean = false
        private set

    val isPausedFlow: StateFlow<Boolean> get() = pausedFlow

    @Volatile
    private var component: SdkComponent? = null

    /**
     * Throws IllegalStateException until initDi has stored a component.
     */
    val appComponent: SdkComponent
        get() = checkNotNull(component) { "OblatecSDK has not been started: no context given yet" }

    fun addOnInitializationListener(listener: SdkInitializationListener) {
        listeners.add(listener)
    }

    /**
     * Together with the null check, the lock means only the first call builds and starts the
     * component. Later calls return at once, even when the first start ended in Err, so calling
     * again does not retry.
     */
    @Synchronized
    fun initDi(context: Context) {
        if (component != null) return
        // Only the application context goes into the component, not the Activity that may have
        // been passed in.
        val appContext = context.applicationContext
        val builtComponent = DefaultSdkComponent.Builder()
            .context(appContext)
            .bundleId(appContext.packageName)
            .appKey(readAppKey(appContext))
            .build()
        // The component is stored before the start is launched, so code run by the launch can
        // already read appComponent.
        component = builtComponent
        (appContext as? Application)?.let { application ->
            activityLifecycleManager.addListener(pauseTracker)
            activityLifecycleManager.register(application, context as? Activity)
            // The passed Activity counts as already started, so its later stop brings the count to
            // 0 and sets paused.
            if (context is Activity) startedActivities = 1
        }
        // initDi returns before the start finishes, so isInitialized can still be false right
        // after this call.
        scope.launch {
            when (val result = builtComponent.oblatecSDKParameters.initParameters()) {
                is Ok<*> -> {
                    isInitialized = true
                    AppLog.i("OblatecSDK initialized")
                    listeners.forEach { it.onInitializationSucceed() }
                }

                is Err<*> -> {
                    AppLog.w("OblatecSDK initialization failed: ${result.error}")
                    listeners.forEach { it.onInitializationFailed(INIT_FAILED, result.error.toString()) }
                }
            }
        }
    }

    /**
     * A missing meta-data bundle, a missing key or an unknown package all give an empty key, and
     * the build still goes ahead.
     */
    private fun readAppKey(context: Context): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(APP_KEY_META_DATA).orEmpty()
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    /**
     * For example, two started activities give a count of 2. One stop leaves 1 and not paused. The
     * second stop leaves 0, which is paused. Any start clears paused.
     */
    private val pauseTracker = object : ActivityLifecycleListener {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            pausedFlow.value = false
        }

        override fun onActivityStopped(activity: Activity) {
            // The count is floored at 0, so a stop for an activity that was never counted cannot
            // make it negative.
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            pausedFlow.value = startedActivities == 0
        }
    }

    private companion object {
        const val INIT_FAILED = 1
        const val APP_KEY_META_DATA = "io.oblatec.sdk.APP_KEY"
    }
}
