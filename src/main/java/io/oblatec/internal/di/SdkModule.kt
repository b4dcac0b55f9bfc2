/*
 * Supplies the objects the dependency graph hands out: an application state tracker, the display
 * banner ad factory and a device time provider. The class holds no fields, and each method builds
 * a new object from its parameters on every call. The banner method passes all fifteen of its
 * inputs straight into DisplayBannerAd.
 */
package io.oblatec.internal.di

import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.countdown.DeviceClock
import io.oblatec.internal.displaybanner.ActivityProviderFactory
import io.oblatec.internal.displaybanner.AdEventTracker
import io.oblatec.internal.displaybanner.AdInfoCacheProviderFactory
import io.oblatec.internal.displaybanner.ApplicationStateTracker
import io.oblatec.internal.displaybanner.DeviceTimeProvider
import io.oblatec.internal.displaybanner.DisplayBannerAd
import io.oblatec.internal.displaybanner.DisplayBannerViewFactory
import io.oblatec.internal.displaybanner.SessionApplicationStateProvider
import io.oblatec.internal.displaybanner.StateHolderFactory
import io.oblatec.internal.displaybanner.UrlLauncher
import io.oblatec.internal.impression.ImpressionMapper
import io.oblatec.internal.logging.SdkLogger
import io.oblatec.internal.network.ConnectivityChecker
import io.oblatec.internal.omid.OmidAdSessionFactory
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.viewability.ViewabilityTrackerFactory

internal class SdkModule {

    /**
     * Builds SessionApplicationStateProvider with no arguments, so the sessionManager passed in
     * does not reach the provider.
     */
    fun provideApplicationStateProvider(sessionManager: SessionManager): ApplicationStateTracker {
        return SessionApplicationStateProvider()
    }

    fun provideDisplayBannerFactory(
        displayBannerConfig: BannerStyle,
        displayBannerViewFactory: DisplayBannerViewFactory,
        urlLauncher: UrlLauncher,
        activityProviderFactory: ActivityProviderFactory,
        adInfoCacheProviderFactory: AdInfoCacheProviderFactory,
        displayBannerAdUnitStateProviderFactory: StateHolderFactory,
        displayOmSdkFactory: OmidAdSessionFactory,
        oblatecLogger: SdkLogger,
        networkChecker: ConnectivityChecker,
        viewabilityTrackerFactory: ViewabilityTrackerFactory,
        eventTracker: AdEventTracker,
        applicationStateProvider: ApplicationStateTracker,
        displayBannerTrackingMapper: ImpressionMapper,
        configManager: ConfigManager,
        sessionManager: SessionManager
    ): DisplayBannerAd {
        // The first six arguments are positional, so their order must match DisplayBannerAd's
        // constructor; the rest are named and may appear in any order.
        return DisplayBannerAd(
            displayBannerConfig,
            displayBannerViewFactory,
            urlLauncher,
            activityProviderFactory,
            adInfoCacheProviderFactory,
            displayBannerAdUnitStateProviderFactory,
            displayOmSdkFactory = displayOmSdkFactory,
            logger = oblatecLogger,
            networkChecker = networkChecker,
            viewabilityTrackerFactory = viewabilityTrackerFactory,
            eventTracker = eventTracker,
            applicationStateProvider = applicationStateProvider,
            displayBannerTrackingMapper = displayBannerTrackingMapper,
            configManager = configManager,
            sessionManager = sessionManager
        )
    }

    fun provideDeviceTimeProvider(): DeviceTimeProvider {
        // The lambda serves as the provider's single method, so each query calls
        // DeviceClock.getDeviceTime() again instead of reusing a time captured when the provider
        // was created.
        return DeviceTimeProvider {
            DeviceClock.getDeviceTime()
        }
    }
}
