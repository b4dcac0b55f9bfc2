/*
 * Fetches app and global configuration through the two use cases and keeps the last successful
 * result of each in mutable fields. Both fetch paths loop on the use case and pass each error to
 * ErrorUtils.processError, which either lets the loop try again or ends the fetch with its result.
 * When the device is offline, they register a network callback that launches a new fetch in
 * configManagerScope and return a NetworkError at once. retryManagerProvider must be assigned
 * before any fetch that relies on the default retry manager.
 */
package io.oblatec.internal.config

import android.content.Context
import io.oblatec.internal.appconfig.FetchAppConfigUseCase
import io.oblatec.internal.countdown.DensityUtils
import io.oblatec.internal.countdown.ErrorUtils
import io.oblatec.internal.globalconfig.FetchGlobalConfigUseCase
import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RetryManager
import io.oblatec.internal.network2.NetworkCallbackRegistry
import io.oblatec.internal.provider.RetryManagerProvider
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.GlobalConfig
import io.oblatec.sdk.internal.data.domain.ErrorType
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Manage configurations (GlobalConfig and AppConfig) received from API and retry if needed. */
internal class ConfigManager(
    private val networkManager: NetworkManager,
    private val configManagerScope: CoroutineScope,
    private val fetchAppConfigUseCase: FetchAppConfigUseCase,
    private val fetchGlobalConfigUseCase: FetchGlobalConfigUseCase,
    private val availabilityCallback: NetworkCallbackRegistry,
    private val context: Context
) {
    /**
     * Being lateinit, this must be set before fetchAppConfig or fetchGlobalConfig run with their
     * default arguments, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var retryManagerProvider: RetryManagerProvider<RetryManager>

    // App configuration received from API.
    var appConfig: AppConfig = AppConfig()

    // Country received from API.
    @Volatile
    internal var country: String = "unknown"

    // Global configuration received from API.
    var globalConfig: GlobalConfig = GlobalConfig()

    /**
     * Connectivity is checked again before every attempt, so losing the network during retries
     * leaves the loop and falls through to the callback path. The same retryManager is reused on
     * each pass, and its retryAmount is read anew for each request.
     */
    suspend fun fetchAppConfig(
        retryManager: RetryManager = retryManagerProvider.get()
    ): Result<AppConfig, Throwable> {
        AppLog.i("Fetching AppConfig")
        // Retry with the same retry manager while the network is available
        while (DensityUtils.isNetworkConnected(context)) {
            // Make request
            when (
                val fetchAppConfigResult =
                    fetchAppConfigUseCase(FetchAppConfigUseCase.Params(retryManager.retryAmount))
            ) {
                // Case of success - save AppConfig and return success result.
                is Ok -> {
                    appConfig = fetchAppConfigResult.value
                    return Ok(appConfig)
                }
                // Case of error
                is Err -> {
                    // A null result from processError lets the loop make another request, and a
                    // non-null result ends the fetch with that result.
                    ErrorUtils
                        .processError(
                            result = fetchAppConfigResult,
                            retryManager = retryManager,
                            networkManager = networkManager,
                            targetString = "AppConfig"
                        )?.let {
                            // Error processing gave a final error - return it
                            return it
                        }
                }
            }
        }
        AppLog.d(
            "Network error while fetching AppConfig - retrying when network is available"
        )
        // In case if network is not available - return error
        availabilityCallback.registerNetworkCallback {
            // The relaunched fetch takes a new retry manager from the provider and its result is
            // discarded. If the device is still offline, that fetch registers another callback.
            configManagerScope.launch { fetchAppConfig(retryManagerProvider.get()) }
        }
        // This is returned both when the device was offline from the start and when the network
        // dropped between retries.
        return Err(ErrorType.NetworkError(IOException()))
    }

    /**
     * The delay is given in seconds, so 5 becomes a 5000 ms wait inside fetchWithDelay.
     */
    suspend fun fetchGlobalConfig(delaySecs: Int = 0): Result<GlobalConfig, Throwable> =
        fetchWithDelay(delaySecs.toLong())

    // Fetches GlobalConfig after the given delay and retries on errors.
    private suspend fun fetchWithDelay(
        delaySecs: Long,
        retryManager: RetryManager = retryManagerProvider.get()
    ): Result<GlobalConfig, Throwable> {
        AppLog.d("Fetching GlobalConfig with delay $delaySecs")
        // Delay
        delay(delaySecs * 1000)
        // The pause check comes after the delay, so a pause that starts during the wait still
        // stops the request. No callback is registered on this path, so no later fetch is
        // scheduled from here.
        if (OblatecSDK.isInitialized && OblatecSDK.isSdkCurrentlyPaused) {
            AppLog.d("SDK is paused - GlobalConfigManager don't fetch config")
            return Err(ErrorType.UnknownError())
        }
        // Check if network is available
        if (!DensityUtils.isNetworkConnected(context)) {
            AppLog.d(
                "Network is not available - retrying global config fetch" +
                    " when network is available"
            )
            // In case if network is not available - return error
            availabilityCallback.registerNetworkCallback {
                // The fetch started by the callback runs with no delay and uses a new retry
                // manager.
                configManagerScope.launch {
                    fetchGlobalConfig()
                }
            }
            return Err(ErrorType.NetworkError(IOException()))
        }

        // Make request, retrying with the same retry manager
        while (true) {
            // Unlike fetchAppConfig, connectivity is checked only once before this loop. It ends
            // only on success or when processError returns a result.
            when (
                val fetchGlobalConfigResult = fetchGlobalConfigUseCase(
                    FetchGlobalConfigUseCase.Params(retryManager.retryAmount)
                )
            ) {
                // Case of success - save GlobalConfig and return success result.
                is Ok -> {
                    // Going through updateGlobalConfig also refreshes the volatile country field.
                    updateGlobalConfig(fetchGlobalConfigResult.value)
                    return Ok(fetchGlobalConfigResult.value)
                }
                // Case of error
                is Err -> {
                    ErrorUtils
                        .processError(
                            result = fetchGlobalConfigResult,
                            retryManager = retryManager,
                            networkManager = networkManager,
                            targetString = "GlobalConfig"
                        )?.let {
                            // Error processing gave a final error - return it
                            return it
                        }
                }
            }
        }
    }

    // Returns reward time in milliseconds for the given reward type.
    fun getRewardLevelTimeMS(rewardType: AdUnit.RewardType): Int =
        when (rewardType) {
            AdUnit.RewardType.EndLevel -> globalConfig.rewardEndLevelTimeMs
            // Any reward type other than EndLevel and InLevel falls back to the in-level time in
            // the else branch.
            AdUnit.RewardType.InLevel -> globalConfig.rewardInLevelTimeMs
            else -> globalConfig.rewardInLevelTimeMs
        }

    /** Stores the given global configuration and its country. */
    internal fun updateGlobalConfig(config: GlobalConfig) {
        // The country is copied into its own volatile field, so it can be read without going
        // through globalConfig.
        country = config.country
        globalConfig = config
    }

    internal companion object
}
