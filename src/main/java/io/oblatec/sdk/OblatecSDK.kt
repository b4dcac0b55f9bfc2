/*
 * The SDK's process-wide state: its main-thread dispatcher, log level, start state and the
 * paused flag that follows whether any of the app's activities is started.
 */
package io.oblatec.sdk

import android.content.Context
import io.oblatec.internal.countdown.HandlerDispatcher
import io.oblatec.sdk.common.LogLevel
import io.oblatec.sdk.common.SdkInitializationListener
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

object OblatecSDK {
    internal val OBLATEC_MAIN_THREAD_DISPATCHER: MainCoroutineDispatcher = HandlerDispatcher(false)

    /** How much the SDK logs. */
    @JvmStatic
    @Volatile
    var level: LogLevel = LogLevel.Info

    internal val oblatecSDKCore = SdkCore()

    @JvmStatic
    val isInitialized: Boolean
        get() = oblatecSDKCore.isInitialized

    internal val isPausedFlow: StateFlow<Boolean>
        get() = oblatecSDKCore.isPausedFlow

    internal val isSdkCurrentlyPaused: Boolean
        get() = isPausedFlow.value

    internal fun addOnInitializationListener(listener: SdkInitializationListener) {
        oblatecSDKCore.addOnInitializationListener(listener)
    }

    internal fun initDi(context: Context) = oblatecSDKCore.initDi(context)
}
