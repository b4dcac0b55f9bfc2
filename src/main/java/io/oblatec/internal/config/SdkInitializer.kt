/*
 * Prepares the SDK at startup. It first activates Omid on the SDK's main-thread dispatcher. It
 * then fetches the global config and, on success, hands the config's tracking session event URL to
 * the session manager.
 */
package io.oblatec.internal.config

import android.content.Context
import com.iab.omid.library.odeeoio.Omid
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.userdata.ConsentDataManager
import io.oblatec.internal.userdata.SdkIdentifier
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.internal.session.SessionManager
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.VolumeChangeNotifier
import kotlinx.coroutines.withContext

internal class SdkInitializer(
    val networkManager: NetworkManager,
    val sdkIdentifier: SdkIdentifier,
    val consentDataManager: ConsentDataManager,
    val sessionManager: SessionManager,
    val configManager: ConfigManager,
    val context: Context,
    val volumeChangeNotifier: VolumeChangeNotifier
) {
    suspend fun initParameters(): Result<Unit, Throwable> {
        // withContext suspends until Omid activation finishes, so activation always completes
        // before the config fetch starts.
        withContext(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER) { initOmid(context) }

        // An Err from the fetch is returned unchanged and setTrackingEventURL is not called. An Ok
        // is reduced to Ok(Unit) once the URL is set.
        return when (val globalConfigResult = configManager.fetchGlobalConfig()) {
            is Ok -> {
                sessionManager.setTrackingEventURL(globalConfigResult.value.trackingSessionEventApi)
                Ok(Unit)
            }

            is Err -> globalConfigResult
        }
    }

    internal fun initOmid(context: Context) {
        // Checking isActive first means repeated initParameters calls activate Omid only once.
        if (!Omid.isActive()) {
            Omid.activate(context)
        }
    }
}
