/*
 * Builds every shared SDK object at construction and hands them out. One OkHttp client feeds both
 * Retrofit and the popup image controller, and one SdkApi backs the network manager and every use
 * case. Property initializers run top to bottom, so each object must be declared after the ones it
 * takes (client before retrofit, configManager before displayBannerFactory, oblatecSDKParameters
 * before adUnitFactory). inject(AdUnit) assigns the same instances to every ad unit, while display
 * banner units get theirs from displayBannerFactory. Builder insists on a context and a bundle id.
 */
package io.oblatec.internal.di

import io.oblatec.internal.coroutine.DefaultCoroutineScope
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import io.oblatec.internal.appconfig.FetchAppConfigUseCase
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.config.SdkInitializer
import io.oblatec.internal.device.DeviceMetadataProvider
import io.oblatec.internal.displaybanner.DisplayBannerAd
import io.oblatec.internal.displaybanner.DisplayBannerAdUnit
import io.oblatec.internal.globalconfig.FetchGlobalConfigUseCase
import io.oblatec.internal.network.ConnectivityChecker
import io.oblatec.internal.network.EmptyQueryParamInterceptor
import io.oblatec.internal.network.ImageController
import io.oblatec.internal.network.NetworkErrorInterceptor
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RetryManager
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.network2.NetworkAvailabilityMonitor
import io.oblatec.internal.network2.NetworkCallbackRegistry
import io.oblatec.internal.pacing.AdUnitFactory
import io.oblatec.internal.provider.RetryManagerProvider
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.internal.tracking.TrackInternalEventUseCase
import io.oblatec.internal.tracking.TrackSessionEventUseCase
import io.oblatec.internal.userdata.ConsentDataManager
import io.oblatec.internal.userdata.SdkIdentifier
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.VolumeChangeNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The SDK's dependency graph, built once by OblatecSDK.initDi. */
internal class DefaultSdkComponent private constructor(context: Context, bundleId: String, appKey: String) : SdkComponent {

    /**
     * One IO scope on a SupervisorJob is shared by the image controller and the config, session
     * and event tracking managers, so one of their jobs failing does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OkHttp runs application interceptors in the order they are added, so NetworkErrorInterceptor
     * wraps EmptyQueryParamInterceptor and everything after it.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(NetworkErrorInterceptor)
        .addInterceptor(EmptyQueryParamInterceptor())
        .build()
    /**
     * The base URL is read once, here; Retrofit rejects a base URL whose path does not end in a
     * slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(NetworkManager.serverAddress)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val sdkApi = retrofit.create(SdkApi::class.java)
    private val networkManager = NetworkManager(sdkApi, retrofit)

    /**
     * The casts throw if getSystemService returns null, which stops the component from being
     * built.
     */
    override val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    override val availabilityCallback: NetworkCallbackRegistry =
        NetworkAvailabilityMonitor(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    /**
     * The app key is stored before anything that reads the holder is created; the same holder goes
     * to MakeBidRequestUseCase and to each ad unit's owner through appKeyHolder.
     */
    override val appKeyHolder = AppKeyHolder().also { it.appKey = appKey }
    override val popUpImageController = ImageController(client, scope)

    /**
     * The retry provider is set right after construction; its lambda returns a new RetryManager
     * each time it is called.
     */
    private val configManager = ConfigManager(
        networkManager, scope, FetchAppConfigUseCase(sdkApi), FetchGlobalConfigUseCase(sdkApi), availabilityCallback, context
    ).also { it.retryManagerProvider = RetryManagerProvider { RetryManager() } }
    private val sessionManager = SessionManager(TrackSessionEventUseCase(sdkApi), scope)
    private val eventTrackingManager = EventTrackingManager(TrackInternalEventUseCase(sdkApi), scope)
    private val sdkIdentifier = SdkIdentifier(context)
    private val consentDataManager = ConsentDataManager(context)

    /**
     * Display banners get their own main-thread supervisor scope instead of the IO scope above,
     * and a DeviceMetadataProvider of their own, separate from the one given to ad units below.
     */
    override val displayBannerFactory = DisplayBannerAd.createDefault(
        DefaultCoroutineScope(), configManager, sessionManager, sdkIdentifier, consentDataManager,
        DeviceMetadataProvider(context, audioManager), ConnectivityChecker.ContextConnectivityChecker(context),
        eventTrackingManager, appKey, bundleId, context
    )

    /**
     * The volume notifier reads the same AudioManager that is exposed as audioManager.
     */
    override val oblatecSDKParameters = SdkInitializer(
        networkManager, sdkIdentifier, consentDataManager, sessionManager, configManager, context, VolumeChangeNotifier(audioManager)
    )

    /**
     * Needs oblatecSDKParameters, so it has to stay below that property.
     */
    private val adUnitFactory = AdUnitFactory(eventTrackingManager, oblatecSDKParameters, context)
    private val generateBidRequestUseCase = GenerateBidRequestUseCase(sdkIdentifier, consentDataManager, configManager, sessionManager)
    private val makeBidRequestUseCase = MakeBidRequestUseCase(networkManager, appKeyHolder, bundleId)
    private val deviceMetadataProvider = DeviceMetadataProvider(context, audioManager)

    /**
     * Overwrites these fields on every call, so each ad unit ends up holding the same shared
     * instances.
     */
    override fun inject(adUnit: AdUnit) {
        adUnit.adUnitFactory = adUnitFactory
        adUnit.oblatecSDKParameters = oblatecSDKParameters
        adUnit.generateBidRequestUseCase = generateBidRequestUseCase
        adUnit.makeBidRequestUseCase = makeBidRequestUseCase
        adUnit.deviceMetadataProvider = deviceMetadataProvider
        adUnit.eventTrackingManager = eventTrackingManager
        adUnit.audioManager = audioManager
    }

    /** DisplayBannerAdUnit gets its dependencies through displayBannerFactory's constructor. */
    override fun inject(displayBannerAdUnit: DisplayBannerAdUnit) = Unit

    class Builder : SdkComponent.Builder {
        private var context: Context? = null
        private var bundleId: String? = null
        private var appKey: String = ""

        override fun context(context: Context) = apply { this.context = context }
        override fun bundleId(bundleId: String) = apply { this.bundleId = bundleId }
        fun appKey(appKey: String) = apply { this.appKey = appKey }

        /**
         * A missing context or bundle id throws IllegalStateException with the message shown; the
         * app key may be left unset.
         */
        override fun build(): DefaultSdkComponent =
            DefaultSdkComponent(checkNotNull(context) { "context not set" }, checkNotNull(bundleId) { "bundleId not set" }, appKey)
    }
}
