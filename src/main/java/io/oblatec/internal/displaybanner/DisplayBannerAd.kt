/*
 * Builds display banner ad units from one set of shared collaborators. createDefault wires the
 * default graph from app-level services: a device-clock event tracker, a banner style backed by
 * ConfigManager, an impression mapper, a Retrofit-backed bid request path and an OMID session
 * factory fed by the context's resources. create is then called once per placement. It gives each
 * DisplayBannerAdUnit fresh per-unit objects (view, activity provider, ad info cache, state
 * holder, listener store, OM SDK storage, job registry, tracking controller). The coroutine scope,
 * event tracker, config and session managers are shared by every unit.
 */
package io.oblatec.internal.displaybanner

import android.app.Activity
import android.content.Context
import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.banner.BannerStyle.ConfigBannerStyle
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeDisplayBannerBidRequestUseCase
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.countdown.DeviceClock
import io.oblatec.internal.countdown.DefaultDispatcherProvider
import io.oblatec.internal.device.DeviceMetadataProvider
import io.oblatec.internal.di.AppKeyHolder
import io.oblatec.internal.error.LoadFailMapper.DefaultLoadFailMapper
import io.oblatec.internal.impression.ImpressionMapper
import io.oblatec.internal.impression.ImpressionMapper.DefaultImpressionMapper
import io.oblatec.internal.logging.AppLog
import retrofit2.Retrofit
import io.oblatec.internal.network.ConnectivityChecker
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.SdkApi
import retrofit2.converter.gson.GsonConverterFactory
import io.oblatec.internal.omsdk.OmSdkStorage
import io.oblatec.internal.omid.OmidAdSessionFactory
import io.oblatec.internal.omid.OmidAdSessionFactory.DefaultOmidAdSessionFactory
import io.oblatec.internal.omid.OmidJsProvider.DefaultOmidJsProvider
import io.oblatec.internal.omid.ResourceProvider.ContextResourceProvider
import io.oblatec.internal.omid.VerificationResourceProvider.DefaultVerificationResourceProvider
import io.oblatec.internal.coroutine.DefaultCoroutineScope
import io.oblatec.internal.jobs.JobRegistry
import io.oblatec.internal.pacing.PlacementConfigParser.HeaderPlacementConfigParser
import io.oblatec.internal.viewability.TrackingController.DefaultTrackingController
import io.oblatec.internal.viewability.ViewabilityTrackerFactory
import io.oblatec.internal.viewability.ViewabilityTrackerFactory.DefaultViewabilityTrackerFactory
import io.oblatec.internal.userdata.ConsentDataManager
import io.oblatec.internal.userdata.SdkIdentifier
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.internal.logging.SdkLogger
import io.oblatec.internal.displaybanner.UrlLauncher.DefaultUrlLauncher
import io.oblatec.sdk.displaybanner.listener.DisplayListenerStore
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * Each dependency is either handed unchanged to every ad unit from create or used there to build a
 * new per-unit object. coroutineScope has a default, but createDefault passes its own.
 */
internal class DisplayBannerAd(
    private val displayBannerConfig: BannerStyle,
    private val displayBannerViewFactory: DisplayBannerViewFactory,
    private val urlLauncher: UrlLauncher,
    private val activityProviderFactory: ActivityProviderFactory,
    private val adInfoCacheProviderFactory: AdInfoCacheProviderFactory,
    private val displayBannerAdUnitStateProviderFactory: StateHolderFactory,
    private val coroutineScope: CoroutineScope = DefaultCoroutineScope(),
    private val displayOmSdkFactory: OmidAdSessionFactory,
    private val logger: SdkLogger,
    private val networkChecker: ConnectivityChecker,
    private val viewabilityTrackerFactory: ViewabilityTrackerFactory,
    private val eventTracker: AdEventTracker,
    private val applicationStateProvider: ApplicationStateTracker,
    private val displayBannerTrackingMapper: ImpressionMapper,
    private val configManager: ConfigManager,
    private val sessionManager: SessionManager
) {

    companion object Factory {

        /**
         * Private to the companion, so the anonymous DeviceTimeProvider in createDefault reaches
         * DeviceClock through this function.
         */
        private fun getDeviceTime(): Long = DeviceClock.getDeviceTime()

        /**
         * context is used only for the OMID resource providers. appKey is stored in an
         * AppKeyHolder and bundleId goes to the bid request use case, so both end up on display
         * banner bid requests.
         */
        @Suppress("LongParameterList")
        fun createDefault(
            coroutineScope: CoroutineScope,
            configManager: ConfigManager,
            sessionManager: SessionManager,
            sdkIdentifier: SdkIdentifier,
            consentDataManager: ConsentDataManager,
            generateClientMetadataUseCase: DeviceMetadataProvider,
            networkChecker: ConnectivityChecker,
            eventTrackingManager: EventTrackingManager,
            appKey: String,
            bundleId: String,
            context: Context
        ): DisplayBannerAd {
            // Created once and shared through the constructor; create wraps it in a new
            // DefaultTrackingController for each ad unit.
            val viewabilityTrackerFactory = DefaultViewabilityTrackerFactory()
            val deviceTimeProvider = object : DeviceTimeProvider {
                // DisplayBannerAd.getDeviceTime resolves to the companion's private function, so
                // each call reads DeviceClock afresh rather than a captured value.
                override fun getDeviceTime(): Long = DisplayBannerAd.getDeviceTime()
            }

            // A single tracker instance timestamps events for all ad units built from the returned
            // object.
            val defaultEventTracker = AdEventTracker(eventTrackingManager, configManager, deviceTimeProvider)
            // The same style instance goes to the constructor, the view factory and the ad info
            // cache factory, so views and bid requests read one ConfigManager-backed style.
            val config = ConfigBannerStyle(configManager)
            val applicationStateProvider = SessionApplicationStateProvider()
            // Shares the session and config managers with the ad units, so impression data
            // reflects the same session state.
            val displayBannerTrackingMapper = DefaultImpressionMapper(sessionManager, configManager)
            // One client serves both the API service and the network manager
            val retrofit = Retrofit
                .Builder()
                .baseUrl(NetworkManager.serverAddress)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient())
                .build()
            // Arguments are positional and must follow the constructor order; coroutineScope sits
            // seventh, so it has to be passed here even though it has a default.
            return DisplayBannerAd(
                config,
                DisplayBannerViewFactory.DefaultViewFactory(config),
                DefaultUrlLauncher(),
                ActivityProviderFactory.Default(),
                AdInfoCacheProviderFactory.DefaultAdInfoCacheProviderFactory(
                    generateClientMetadataUseCase,
                    GenerateBidRequestUseCase(sdkIdentifier, consentDataManager, configManager, sessionManager),
                    MakeDisplayBannerBidRequestUseCase(
                        NetworkManager(
                            retrofit.create(SdkApi::class.java),
                            retrofit
                        ),
                        AppKeyHolder().apply {
                            // Inside apply, the bare name appKey resolves to the function
                            // parameter, because locals take precedence over receiver members;
                            // this.appKey targets the holder's property.
                            this.appKey = appKey
                        },
                        bundleId
                    ),
                    displayBannerConfig = config,
                    displayMetricsProvider = DisplayMetricsProvider.SystemDisplayMetricsProvider(),
                    placementConfigParser = HeaderPlacementConfigParser()
                ),
                StateHolderFactory.DefaultStateHolderFactory(),
                coroutineScope,
                DefaultOmidAdSessionFactory(
                    logger = AppLog,
                    dispatcherProvider = DefaultDispatcherProvider(),
                    resourceProvider = ContextResourceProvider(context),
                    omidJsProvider = DefaultOmidJsProvider(
                        logger = AppLog,
                        resourceProvider = ContextResourceProvider(context),
                    ),
                    verificationResourceProvider = DefaultVerificationResourceProvider(logger = AppLog)
                ),
                AppLog,
                networkChecker,
                viewabilityTrackerFactory,
                defaultEventTracker,
                applicationStateProvider,
                displayBannerTrackingMapper,
                configManager,
                sessionManager
            )
        }
    }

    /**
     * externalPlacementID falls back to placementID when omitted, so create(activity, "p1") gives
     * both IDs the value "p1". Each call returns a new, independent ad unit.
     */
    fun create(
        activity: Activity,
        placementID: String,
        externalPlacementID: String = placementID
    ): BannerAdUnit {
        // The activity is stored on the new activity provider only after the factory creates it;
        // the same activity also builds the banner view. Only the listener store, load fail
        // mapper, job registry, OM SDK storage and tracking controller are constructed inline
        // here, so a unit's jobs and listeners never mix with another unit's.
        return DisplayBannerAdUnit(
            displayBannerConfig = displayBannerConfig,
            placementID = placementID,
            externalPlacementID = externalPlacementID,
            displayBannerWrapper = displayBannerViewFactory.create(activity),
            urlLauncher = urlLauncher,
            activityProvider = activityProviderFactory.create().apply { setActivity(activity) },
            adInfoCacheProvider = adInfoCacheProviderFactory.create(),
            stateProvider = displayBannerAdUnitStateProviderFactory.create(),
            coroutineScope = coroutineScope,
            displayListenerStore = DisplayListenerStore.Base(),
            omSdkStorage = OmSdkStorage.Default(displayOmSdkFactory, logger),
            logger = logger,
            networkChecker = networkChecker,
            errorMapper = DefaultLoadFailMapper(),
            jobRegistry = JobRegistry.Default(),
            viewabilityManager = DefaultTrackingController(viewabilityTrackerFactory),
            eventTracker = eventTracker,
            applicationStateProvider = applicationStateProvider,
            displayBannerTrackingMapper = displayBannerTrackingMapper,
            configManager = configManager,
            sessionManager = sessionManager
        )
    }
}
