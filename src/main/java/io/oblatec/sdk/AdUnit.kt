/*
 * Runs one audio placement's cycle. It requests an ad once the SDK is initialised and holds it
 * until showAd builds and plays a unit. On close it frees that unit and, after the pacing delay,
 * asks for the next ad. The state fields are shared between coroutines on the scope, the activity
 * lifecycle callbacks and the internal calls. release ends the cycle: it cancels the scope and
 * unregisters the callbacks, and from then on requestAd does nothing.
 */
package io.oblatec.sdk

import android.app.Activity
import android.app.Application
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.oblatec.internal.audioplayer.AdIconPositioner
import io.oblatec.internal.audioplayer.AudioAdColorController
import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.config.PlacementConfigProvider
import io.oblatec.internal.config.SdkInitializer
import io.oblatec.internal.device.DeviceMetadataProvider
import io.oblatec.internal.lifecycle.AppLifecycleOwner
import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.pacing.AdListenerForwarder
import io.oblatec.internal.pacing.AdUnitFactory
import io.oblatec.internal.pacing.AdViewModel
import io.oblatec.internal.pacing.PacingTimer
import io.oblatec.internal.pacing.PacingTimerCache
import io.oblatec.internal.pacing.PauseTimer
import io.oblatec.internal.pacing.PlacementConfigParser
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.tracking.EventTrackingManager
import io.oblatec.internal.tracking.InternalEventType
import io.oblatec.internal.tracking.TrackingEvent
import io.oblatec.internal.tracking.TrackingParameters
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.ad.OblatecAudioManager
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.sdk.internal.data.domain.ErrorType
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.domain.PlacementId
import io.oblatec.sdk.internal.data.placement.RewardedAdData
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One audio placement created by OblatecAdManager. Once the SDK has started it requests its ad
 * (and, after each shown ad, the next one when pacing allows); showAd builds the placement type's
 * ad unit through AdUnitFactory and plays it. It keeps the placement's settings (positions,
 * colours, listener, custom tag, activities allowed to auto-resume) for the units it builds.
 */
class AdUnit(activity: Activity, internal val adRequestType: InternalPlacementType, val placementID: String) {

    enum class PlacementType { AudioBannerAd, AudioIconAd, RewardedAudioBannerAd, RewardedAudioIconAd, DisplayBannerAd }

    enum class ActionButtonPosition(val value: String) { TopLeft("top_left"), TopRight("top_right") }

    enum class ActionButtonType { Mute, Close }

    enum class PopUpType { BannerPopUp, IconPopUp }

    enum class RewardType(val value: String) { InLevel("in_level"), EndLevel("end_level") }

    enum class CloseReason {
        UserClose, UserCancel, AdRemovedByDev, AdExpired, AndroidActivityChanged, RewardedPopupTimeout, VolumeChanged, Other
    }

    enum class StateChangeReason { AppBackground, AdSuspendedByDev, AdResumedByDev, Other }

    enum class ErrorShowReason { NoAd, CurrentlyPlaying, NoInternetConnection, GeneralError }

    enum class RequestType(val value: String) { STANDARD("standard") }

    /**
     * The activity is held weakly. Once it is gone, showAd fails with GeneralError.
     */
    internal val activityRef = WeakReference(activity)
    internal val visualizationManager = AudioAdColorController()
    internal val positionManager = AdIconPositioner()
    /**
     * The popup type starts from whether this is an icon placement. setRewardedPopUpType can
     * change it before the next show.
     */
    internal val rewardedData = RewardedAdData(if (adRequestType.isIconAd) PopUpType.IconPopUp else PopUpType.BannerPopUp)
    /**
     * 0 means unset. showAd then uses DEFAULT_ICON_SIZE_DP (70) for icon ads.
     */
    internal var iconSize = 0

    /** The ad unit being shown, from showAd until it closes. */
    internal var adUnit: AdUnitBase<*>? = null
        private set
    internal var removeAdJob: Job? = null
        private set

    /**
     * These fields are filled by appComponent.inject in init. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var adUnitFactory: AdUnitFactory
    internal lateinit var oblatecSDKParameters: SdkInitializer
    internal lateinit var generateBidRequestUseCase: GenerateBidRequestUseCase
    internal lateinit var makeBidRequestUseCase: MakeBidRequestUseCase
    internal lateinit var deviceMetadataProvider: DeviceMetadataProvider
    internal lateinit var eventTrackingManager: EventTrackingManager
    internal lateinit var audioManager: AudioManager

    /**
     * With a SupervisorJob, one failed child, such as a request, does not cancel the others, such
     * as a pending pacing delay. release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER)
    private val pacingTimer: PacingTimer = PacingTimerCache.build(PlacementId(placementID))
    /**
     * Lazy because oblatecSDKParameters is lateinit and injected only in init. An eager
     * initializer here would run before injection.
     */
    private val pauseTimer by lazy { PauseTimer(oblatecSDKParameters) }
    /**
     * The lambdas read adListener and customTag at call time, so values set after construction
     * still reach the forwarder. Closes are routed to onAdClosed.
     */
    private val listener = AdListenerForwarder({ adListener }, { customTag }, ::onAdClosed)
    private var adListener: AdListener? = null
    private var customTag: String? = null
    private var whitelistedActivities: Set<Class<out Activity>> = emptySet()
    private var adInfo: AdInfo? = null
    /**
     * Kept so showAd can report NoInternetConnection for a network failure. A successful load
     * clears it.
     */
    private var loadError: ErrorType? = null
    /**
     * Set only by suspendAd and cleared only by resumeAd. A background pause is tracked
     * separately, in pausedInBackground.
     */
    private var suspended = false
    private var pausedInBackground = false
    /**
     * Once set, no new request starts and showAd fails with GeneralError.
     */
    private var released = false
    private var audioAd: AudioAd? = null

    /**
     * The ad pauses when its activity pauses. It resumes when its own activity or a whitelisted
     * one resumes, unless it stayed paused past the pause interval (it then expires); any other
     * activity ends it.
     */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        // Only this placement's own activity pausing pauses the unit. The flag stops a second
        // pause from recording the time again.
        override fun onActivityPaused(activity: Activity) {
            val unit = adUnit ?: return
            if (activity !== activityRef.get() || pausedInBackground) return
            pausedInBackground = true
            pauseTimer.recordPauseTime()
            unit.pause(StateChangeReason.AppBackground)
        }

        override fun onActivityResumed(activity: Activity) {
            // Handles only resumes that follow a pause this callback made itself.
            if (!pausedInBackground) return
            val unit = adUnit ?: return
            // The flag is cleared before choosing a branch, so each background pause is handled at
            // most once.
            pausedInBackground = false
            when {
                // The whitelist check compares exact classes, so a subclass of a whitelisted
                // activity also ends the ad, with code 8013.
                activity !== activityRef.get() && activity.javaClass !in whitelistedActivities ->
                    unit.finishWithError(PlayerErrorData(ACTIVITY_CHANGED))
                // Expiry is checked only when the placement's own or a whitelisted activity comes
                // back.
                pauseTimer.isPauseIntervalExpired() -> unit.finishWithError(PlayerErrorData(AD_EXPIRED))
                else -> unit.resume(StateChangeReason.AppBackground)
            }
            // The pause time is reset in every branch, ready for the next pause.
            pauseTimer.reset()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    init {
        // DI must be set up before inject, which fills the lateinit fields used below.
        OblatecSDK.initDi(activity.applicationContext)
        OblatecSDK.oblatecSDKCore.appComponent.inject(this)
        // The callbacks are registered on the application, so every activity's events arrive here.
        // The callbacks themselves filter by activity.
        activity.application.registerActivityLifecycleCallbacks(activityCallbacks)
        // If initialisation fails, this placement makes no request, so showAd keeps failing with
        // NoAd.
        if (OblatecSDK.isInitialized) {
            requestAd()
        } else {
            OblatecSDK.addOnInitializationListener(object : SdkInitializationListener {
                override fun onInitializationSucceed() = requestAd()
                override fun onInitializationFailed(errorCode: Int, errorMessage: String) = Unit
            })
        }
    }

    internal fun setAudioAdListener(listener: AdListener?) {
        adListener = listener
    }

    /**
     * This only blocks future requests and shows. The current unit, the scope and the callbacks
     * stay in place.
     */
    internal fun flagForDestruction() {
        released = true
    }

    /**
     * A unit that is paused only because the app went to the background still counts as playing.
     */
    internal fun isPlaying(): Boolean = adUnit != null && !suspended

    internal fun isStartedPlaying(): Boolean = adUnit?.isStarted == true

    /** An ad has been fetched and the placement's pacing interval has passed since the last one. */
    internal fun isAdAvailable(): Boolean = adInfo != null && adUnit == null && pacingTimer.isPacingTimeElapsed()

    /**
     * Unlike isAdAvailable, this ignores pacing and any unit now playing.
     */
    internal fun isAdCached(): Boolean = adInfo != null

    internal fun isZeroVolumeAd(): Boolean = audioAd?.isZeroVolumeAd == true

    private fun requestAd() {
        if (released) return
        scope.launch {
            // Screen metrics come from the SDK context's resources, not from the placement's
            // activity.
            val display = oblatecSDKParameters.context.resources.displayMetrics
            // If the device metadata is not Ok, request becomes null, and the check below treats
            // that like a failed bid generation.
            val request = (deviceMetadataProvider() as? Ok)?.let { metadata ->
                generateBidRequestUseCase(
                    GenerateBidRequestUseCase.GenerateBidRequestParams(
                        RequestType.STANDARD, customTag, PlacementId(placementID), 0L, 0, OblatecAudioManager(audioManager).headphoneStatus,
                        0.0, 0.0, metadata.value, display.widthPixels, display.heightPixels, display.density, null, null, null, null,
                    )
                )
            }
            // There is no retry here. adInfo keeps whatever value it had.
            if (request !is Ok) {
                loadError = ErrorType.UnknownError()
                return@launch
            }
            // Each request gets a fresh request id and starts at retry count 0.
            val params = MakeBidRequestUseCase.Params(request.value, UUID.randomUUID().toString(), PlacementId(placementID), adRequestType, 0)
            when (val response = makeBidRequestUseCase(params)) {
                is Ok -> {
                    // A header parse failure gives null config. That null is still stored for the
                    // placement, and the colours and frequency are left as they were.
                    val config = (PlacementConfigParser.HeaderPlacementConfigParser().parse(response.value.headers) as? Ok)?.value
                    PlacementConfigProvider.addPlacementConfig(PlacementId(placementID), config)
                    config?.let {
                        visualizationManager.applyConfigColors(it)
                        // This is written on PacingTimer itself, not on this placement's
                        // pacingTimer, so the most recently loaded config sets it for every
                        // placement.
                        PacingTimer.adFrequencyMillis = it.placementAdFrequencyMillis
                    }
                    adInfo = AdInfo(response.value.vast)
                    loadError = null
                    AppLog.i("Audio ad loaded for placementID: $placementID")
                }
                is Err -> {
                    // adInfo is left untouched on failure. After a close it is already null.
                    loadError = response.error
                    AppLog.w("Audio ad request failed for placementID: $placementID: ${response.error}")
                }
            }
        }
    }

    internal fun showAd() {
        val info = adInfo
        val activity = activityRef.get()
        // The checks run in order. For example, with a unit playing, CurrentlyPlaying wins even if
        // no ad is cached. With no ad and a NetworkError load failure, the result is
        // NoInternetConnection.
        val reason = when {
            adUnit != null -> ErrorShowReason.CurrentlyPlaying
            info == null -> if (loadError is ErrorType.NetworkError) ErrorShowReason.NoInternetConnection else ErrorShowReason.NoAd
            !pacingTimer.isPacingTimeElapsed() -> ErrorShowReason.NoAd
            activity == null || released -> ErrorShowReason.GeneralError
            else -> null
        }
        if (reason != null) {
            // The load error's text is used when there is one. Otherwise NoAd reports "pacing" and
            // the other reasons report no description.
            val description = loadError?.toString() ?: if (reason == ErrorShowReason.NoAd) "pacing" else null
            listener.onShowFailed(placementID, reason, description)
            return
        }
        // A fresh lifecycle owner per show is moved straight to created and resumed, for the views
        // that follow it.
        val lifecycleOwner = AppLifecycleOwner().apply { onCreate(); onResume() }
        // info and activity are non-null here, because a null value would have set a reason above
        // and returned.
        val viewModel = AdViewModel(info!!, lifecycleOwner, oblatecSDKParameters.configManager)
        val newAudioAd = AudioAd(viewModel, adUnitFactory.buildExoPlayer(), audioManager)
        // The popup position is resolved from the current popupType, and the offsets are copied,
        // before the unit is built from rewardedData.
        rewardedData.rewardedPopupPosition = positionManager.getPopupPosition(rewardedData.popupType)
        rewardedData.xOffset = positionManager.positionData.rewardedPopupXOffset
        rewardedData.yOffset = positionManager.positionData.rewardedPopupYOffset
        positionManager.computeAndApplyIconRect(activity!!, this)
        // Icon ads get iconSize, or 70 when it is 0 or negative. Banners get 0. Rewarded
        // placements get a Mute button, the others Close. The final lambda applies the colours to
        // whichever unit is current when the page loads.
        val unit = adUnitFactory.create(
            PlacementId(placementID), adRequestType, listener, viewModel, activity, newAudioAd, positionManager, visualizationManager,
            if (adRequestType.isIconAd) iconSize.takeIf { it > 0 } ?: DEFAULT_ICON_SIZE_DP else 0,
            if (adRequestType.isRewardedAd) ActionButtonType.Mute else ActionButtonType.Close, 0f, null, rewardedData,
        ) { adUnit?.let(visualizationManager::applyTo) }
        unit.iconDraggable = positionManager.positionData.iconDraggable
        audioAd = newAudioAd
        adUnit = unit
        // Pacing is counted from the start of the show, not from the close.
        pacingTimer.startCountingPacingTime()
        // The unit is stored before play, so callbacks fired during play already see it.
        unit.play()
    }

    /** After a close: frees the unit and asks for the next ad when pacing lets one be shown. */
    private fun onAdClosed() {
        // A second close for the same unit finds adUnit null and does nothing.
        val unit = adUnit ?: return
        adUnit = null
        adInfo = null
        suspended = false
        audioAd = null
        // Released once the player's own callback that ended the ad has returned.
        Handler(Looper.getMainLooper()).post(unit::release)
        scope.launch {
            // The delay is given in seconds. For example, 30 gives 30000 ms, and 0 requests the
            // next ad at once.
            delay(pacingTimer.getPacingDelayInSeconds() * 1000L)
            requestAd()
        }
    }

    internal fun removeAd() {
        val unit = adUnit ?: return
        // The finish runs in a coroutine rather than in this call. The resulting close reaches
        // onAdClosed through the listener.
        removeAdJob = scope.launch { unit.finishWithError(PlayerErrorData(AD_REMOVED_BY_DEV)) }
    }

    internal fun suspendAd() {
        // suspendAd and resumeAd pair only with each other. A background pause does not block
        // them, and they do not touch pausedInBackground.
        if (adUnit == null || suspended) return
        suspended = true
        adUnit?.pause(StateChangeReason.AdSuspendedByDev)
    }

    internal fun resumeAd() {
        if (!suspended) return
        suspended = false
        adUnit?.resume(StateChangeReason.AdResumedByDev)
    }

    internal fun release() {
        released = true
        adUnit?.release()
        // This path skips onAdClosed, so no next request is scheduled. The scope is cancelled
        // right after anyway.
        adUnit = null
        scope.cancel()
        activityRef.get()?.application?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        activityRef.clear()
    }

    /**
     * The set is replaced, not merged, and is checked at the next background resume.
     */
    internal fun setWhitelistedActivities(activities: Set<Class<out Activity>>) {
        whitelistedActivities = activities
    }

    internal fun setCustomTag(tag: String?) {
        customTag = tag
    }

    internal fun setBannerPosition(position: AdPosition.BannerPosition) = positionManager.setBannerPosition(position)

    internal fun setIconPosition(iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int, draggable: Boolean) =
        positionManager.applyIconPosition(this, iconPosition, xOffset, yOffset, draggable)

    /**
     * The fractions are taken in left, bottom, right, top order and passed unchanged to the
     * positioner.
     */
    internal fun setIconRect(leftFrac: Float, bottomFrac: Float, rightFrac: Float, topFrac: Float, positionOrdinal: Int, draggable: Boolean) =
        positionManager.applyIconRect(this, leftFrac, bottomFrac, rightFrac, topFrac, positionOrdinal, draggable)

    /**
     * Java callers see this setter as setIconSizeDp.
     */
    @JvmName("setIconSizeDp")
    internal fun setIconSize(size: Int) {
        // Takes effect at the next showAd. A value of 0 or less falls back to the 70 dp default.
        iconSize = size
    }

    internal fun setIconActionButtonPosition(position: ActionButtonPosition) =
        positionManager.setIconActionButtonPosition(this, position)

    internal fun setRewardedPopupBannerPosition(position: AdPosition.BannerPosition) =
        positionManager.setRewardedPopupBannerPosition(this, position)

    /**
     * The positioner also receives the app config's allowUnsafeZone flag, so this needs
     * oblatecSDKParameters injected.
     */
    internal fun setRewardedPopupIconPosition(position: AdPosition.IconPosition, xOffset: Int, yOffset: Int) =
        positionManager.setRewardedPopupIconPosition(
            this, position, xOffset, yOffset, oblatecSDKParameters.configManager.appConfig.allowUnsafeZone,
        )

    internal fun setRewardedPopUpType(type: PopUpType) {
        // rewardedData.popupType is read at the next showAd, when the popup position is resolved.
        rewardedData.popupType = type
    }

    internal fun trackAdShowBlocked() = trackEvent(InternalEventType.INTERNAL_AD_SHOW_BLOCKED)

    internal fun trackRewardedOffer() = trackEvent(InternalEventType.INTERNAL_REWARDED_OFFER)

    private fun trackEvent(eventType: InternalEventType) {
        // The payload is present only while an ad is held. If the global config has no tracking
        // URL, EventTrackingManager logs the event and skips it.
        val parameters = TrackingParameters(
            eventType = eventType.value,
            deviceVolumePercentage = OblatecAudioManager(audioManager).getDeviceVolumePercent(),
            trackingEventPayload = adInfo?.trackingEventPayload,
        )
        eventTrackingManager.sendInternalTrackingEvent(
            TrackingEvent(oblatecSDKParameters.configManager.globalConfig.trackingEventApi, parameters),
        )
    }

    internal companion object {
        /**
         * These codes go to the unit through PlayerErrorData, alongside AdViewBase's 8012 for a
         * user close.
         */
        const val DEFAULT_ICON_SIZE_DP = 70
        const val AD_REMOVED_BY_DEV = 8010
        const val AD_EXPIRED = 8011
        const val ACTIVITY_CHANGED = 8013
    }
}
