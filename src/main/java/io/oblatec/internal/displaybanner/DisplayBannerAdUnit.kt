/*
 * Runs one display banner placement from loading to teardown: it fetches ad info through a cache
 * provider, renders it in a wrapped banner view, and reports clicks, shows, impressions and closes
 * to a listener and an event tracker. A shared state holder keeps two fields, a network state
 * (IDLE, LOADING, CACHED, FAILED) and a view state (NOT_CREATED, HIDDEN, VISIBLE, DESTROYED), and
 * most public calls launch coroutines that read and change it under one Mutex. The expected order
 * is createDisplayBannerView, loadAd until CACHED, then showAd, which sets VISIBLE. The wrapper's
 * AdShown event then starts the OM session and the viewability session, which calls back
 * onViewable for the impression. removeAd hides the ad and destroyAd tears everything down.
 */
package io.oblatec.internal.displaybanner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import io.oblatec.internal.banner.BannerStyle
import io.oblatec.internal.banner2.BannerAd
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.config.PlacementConfigProvider
import io.oblatec.internal.error.LoadFailMapper
import io.oblatec.internal.impression.ImpressionMapper
import io.oblatec.internal.jobs.JobRegistry
import io.oblatec.internal.logging.SdkLogger
import io.oblatec.internal.mediation.MediationAdapterInfo
import io.oblatec.internal.network.ConnectivityChecker
import io.oblatec.internal.omsdk.OmSdkStorage
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.lifecycle.ApplicationState
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.state.DisplayBannerAdUnitState
import io.oblatec.internal.state.NetworkState
import io.oblatec.internal.state.ViewState
import io.oblatec.internal.tracking2.DisplayBannerTrackingData
import io.oblatec.internal.tracking2.HtmlAdContent
import io.oblatec.internal.viewability.TrackingController
import io.oblatec.internal.viewability.ViewabilityTracker
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.displaybanner.listener.DisplayCloseReason
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.DisplayListenerStore
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.displaybanner.listener.ShowFailReason
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.sdk.internal.data.domain.PlacementId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Listener callbacks carry externalPlacementID, which defaults to placementID; loading, tracking
 * data and AdData use the internal placementID. The default Mutex is private to this instance
 * unless one is injected.
 */
internal class DisplayBannerAdUnit(
    private val displayBannerConfig: BannerStyle,
    private val placementID: String,
    private val externalPlacementID: String = placementID,
    private val displayBannerWrapper: BannerAd,
    private val urlLauncher: UrlLauncher,
    private val activityProvider: ActivityProvider,
    private val adInfoCacheProvider: AdInfoCacheProvider,
    private val stateProvider: StateHolder,
    private val mutex: Mutex = Mutex(),
    private val coroutineScope: CoroutineScope,
    private val displayListenerStore: DisplayListenerStore,
    private val omSdkStorage: OmSdkStorage,
    private val logger: SdkLogger,
    private val networkChecker: ConnectivityChecker,
    private val errorMapper: LoadFailMapper,
    private val jobRegistry: JobRegistry,
    private val customTagStorage: CustomTagHolder = CustomTagHolder.DefaultCustomTagHolder(),
    private val viewabilityManager: TrackingController,
    private val eventTracker: AdEventTracker,
    private val applicationStateProvider: ApplicationStateTracker,
    private val displayBannerTrackingMapper: ImpressionMapper,
    private val configManager: ConfigManager,
    private val sessionManager: SessionManager
) : BannerAdUnit, ViewabilityTracker.ViewableListener {
    /**
     * The style is applied to the view first, then wrapper events are collected and app-state
     * tracking starts, all at construction so no later event or state change is missed.
     */
    init {
        applyViewParams()
        setupEventCollector(displayBannerWrapper)
        startViewabilityTracking()
    }

    private fun setupEventCollector(wrapper: BannerAd) {
        // Events are handled one at a time in the collector coroutine. Click and error handlers
        // take the mutex, and the AdShown handler does not.
        wrapper.events.onEach { event ->
            when (event) {
                is DisplayBannerEvent.ViewClicked -> handleViewClicked(event)
                is DisplayBannerEvent.ViewError -> handleViewError(event.errorCode)
                is DisplayBannerEvent.AdShown -> onAdShown()
            }
        }.launchIn(coroutineScope)
    }

    /**
     * Only a VISIBLE banner reacts. With a URL it opens it when an activity exists, sends the
     * click event and calls onClick. Without a URL nothing is tracked or reported.
     */
    private suspend fun handleViewClicked(event: DisplayBannerEvent.ViewClicked) {
        mutex.withLock {
            val currentState = getState()
            if (currentState.viewState != ViewState.VISIBLE) {
                logger.w("Click received in state $currentState - ignoring")
                // Returning from inside the inline withLock leaves handleViewClicked and releases
                // the lock.
                return
            }

            val url = event.url
            if (url != null) {
                activityProvider.getActivity()?.let { urlLauncher.launchUrl(it, url) }
                // When no ad info is cached the event is still sent, with an empty payload.
                val payload = adInfoCacheProvider.adInfo?.adInfo?.trackingEventPayload ?: ""
                eventTracker.sendClickEvent(payload)

                val listener = displayListenerStore.getListener()
                listener?.onClick(externalPlacementID)
            } else {
                logger.d("Click received but no URL available - ignoring click event")
            }
        }
    }

    /**
     * Viewability tracking stops in every case. Outside DESTROYED the network state becomes FAILED
     * and onShowFailed fires, while the view state stays as it was.
     */
    private suspend fun handleViewError(errorCode: Int) {
        mutex.withLock {
            logger.e("WebView error $errorCode - resetting to FAILED state")
            viewabilityManager.stopTracking()

            if (getState().viewState != ViewState.DESTROYED) {
                updateNetworkState(NetworkState.FAILED)
                val listener = displayListenerStore.getListener()
                listener?.onShowFailed(externalPlacementID)
            }
        }
    }

    /**
     * Each stage reports its own failure to the listener, so a failed stage only ends the
     * coroutine. The job is registered so that destroyAd's cancelAll can cancel a load still in
     * flight.
     */
    override fun loadAd() {
        val job = coroutineScope.launch {
            // Validate state before loading
            if (!performInitialValidation()) return@launch

            // Check network before network call
            if (!networkChecker.isConnected()) {
                // The state is LOADING at this point, so it must be moved to FAILED or every later
                // loadAd would be refused as already in progress.
                handleNetworkFailure()
                return@launch
            }

            // Load ad info
            val adInfo = loadAdInfo() ?: return@launch

            // Handle successful ad load
            handleAdLoadSuccess(adInfo)
        }

        // Track job for cancellation
        jobRegistry.add(job)
    }

    /**
     * The checks run in order, view state first: DESTROYED or NOT_CREATED gives UnknownError, a
     * valid CACHED ad gives AdAlreadyLoaded, LOADING gives LoadAlreadyInProgress, and IDLE or
     * FAILED becomes LOADING and returns true. A CACHED ad whose cache has expired is marked
     * FAILED by isCachedAdValid, then LOADING, and the load goes ahead.
     */
    private suspend fun performInitialValidation(): Boolean {
        val validationResult: LoadFailReason? = mutex.withLock {
            val currentState = getState()

            // Check destroyed state
            if (currentState.viewState == ViewState.DESTROYED) {
                logger.e("loadAd() called after destruction - ignoring")
                return@withLock LoadFailReason.UnknownError
            }
            // Check view state
            if (currentState.viewState == ViewState.NOT_CREATED) {
                logger.e("loadAd() called before view creation - ignoring")
                return@withLock LoadFailReason.UnknownError
            }
            // Check cached ad validity
            if (currentState.networkState == NetworkState.CACHED) {
                if (isCachedAdValid()) {
                    return@withLock LoadFailReason.AdAlreadyLoaded
                }
                updateNetworkState(NetworkState.LOADING)
            }
            // Check for existing load operation
            else if (currentState.networkState == NetworkState.LOADING) {
                logger.d("loadAd() - already loading, ignoring duplicate call")
                return@withLock LoadFailReason.LoadAlreadyInProgress
            }
            // Update state to LOADING
            else {
                updateNetworkState(NetworkState.LOADING)
            }
            return@withLock null
        }
        // Notify listener outside lock
        validationResult?.let { displayListenerStore.getListener()?.onLoadFailed(externalPlacementID, it) }
        return validationResult == null
    }

    /**
     * This must be called with the mutex held, because when the cache has expired it also writes
     * FAILED to the state.
     */
    private fun isCachedAdValid(): Boolean {
        if (!adInfoCacheProvider.isCacheValid()) {
            logger.d("Cached ad expired - updating state to FAILED")
            updateNetworkState(NetworkState.FAILED)
            return false
        }

        logger.w("loadAd() called when banner already cached and valid - ignoring")
        return true
    }

    /**
     * The state is written under the lock, and the callback runs outside it.
     */
    private suspend fun handleNetworkFailure() {
        logger.w("No internet connection - aborting loadAd")

        mutex.withLock {
            updateNetworkState(NetworkState.FAILED)
        }

        displayListenerStore.getListener()?.onLoadFailed(externalPlacementID, LoadFailReason.InternetConnectionOff)
    }

    /**
     * Ok yields the cached ad info. Err is turned into a LoadFailReason by errorMapper, the
     * LOADING state is replaced with FAILED so that later loads are not blocked, the reason is
     * reported, and null is returned.
     */
    private suspend fun loadAdInfo(): AdInfoCacheProvider.CachedAdInfo? {
        return when (val result = adInfoCacheProvider.loadAdInfo(placementID, customTagStorage.customTag)) {
            is Ok -> {
                logger.d("Bid response received successfully for placement: $placementID")
                result.value
            }

            is Err -> {
                val failReason = errorMapper.map(result.error)

                mutex.withLock {
                    updateNetworkState(NetworkState.FAILED)
                    logger.e("Failed to load ad info: $failReason")
                }
                displayListenerStore.getListener()?.onLoadFailed(externalPlacementID, failReason)

                null
            }
        }
    }

    /**
     * Validity is read from the provider's payload check, not from the adInfo argument. On success
     * the state becomes CACHED, and onLoad receives AdData whose eCPM is adInfo.pricing and whose
     * custom tag falls back to an empty string.
     */
    private suspend fun handleAdLoadSuccess(adInfo: AdInfoCacheProvider.CachedAdInfo) {
        mutex.withLock {
            // Empty or null URL → onLoadFailed(LoadFailReason.NoAvailableAd)
           if (!adInfoCacheProvider.isPayloadValid()) {
                updateNetworkState(NetworkState.FAILED)
                logger.e("URL is null or empty - cannot load ad")
                displayListenerStore.getListener()?.onLoadFailed(externalPlacementID, LoadFailReason.NoAvailableAd)
            }
            // Success → NetworkState.CACHED, onLoad
            else {
                updateNetworkState(NetworkState.CACHED)
                val eCPM = adInfo.adInfo.pricing
                val customTag = customTagStorage.customTag ?: ""
                val adData = createAdData(eCPM, customTag)

                logger.d("Ad loaded successfully for placement: $placementID")
                displayListenerStore.getListener()?.onLoad(externalPlacementID, adData)
            }
        }
    }

    /**
     * This runs synchronously and without the mutex. NOT_CREATED or DESTROYED becomes HIDDEN with
     * the network state kept, and any other state is left alone, so a destroyed unit can accept
     * loadAd again after this call.
     */
    override fun createDisplayBannerView(): View {
        val currentState = getState()
        when (currentState.viewState) {
            ViewState.NOT_CREATED, ViewState.DESTROYED -> {
                stateProvider.updateState(currentState.copy(viewState = ViewState.HIDDEN))
            }
            else -> Unit
        }
        return displayBannerWrapper.view
    }

    /**
     * Only VISIBLE does anything. It stops viewability and the OM session, removes the ad from the
     * wrapper, sends the internal close event, sets HIDDEN and reports AdRemovedByDev. Every other
     * view state only logs.
     */
    override fun removeAd() {
        coroutineScope.launch {
            mutex.withLock {
                val currentState = getState()

                when (currentState.viewState) {
                    ViewState.DESTROYED -> {
                        logger.e("removeAd() called after destruction - ignoring")
                    }

                    ViewState.NOT_CREATED -> {
                        logger.w("removeAd() called before view creation - ignoring")
                    }

                    ViewState.VISIBLE -> {
                        viewabilityManager.stopTracking()
                        omSdkStorage.stopAndClear()

                        displayBannerWrapper.removeAd()
                        if (getState().viewState == ViewState.VISIBLE) {
                            val payload = adInfoCacheProvider.adInfo?.adInfo?.trackingEventPayload ?: ""
                            eventTracker.sendInternalCloseAdEvent(payload)
                        }
                        // The new state is copied from the snapshot taken at the start, so its
                        // network state (IDLE after a render) carries over.
                        stateProvider.updateState(currentState.copy(viewState = ViewState.HIDDEN))
                        displayListenerStore.getListener()?.onClose(externalPlacementID, DisplayCloseReason.AdRemovedByDev)
                    }

                    else -> {
                        logger.w("removeAd() called when banner not visible - ignoring")
                    }
                }
            }
        }
    }

    /**
     * The app-state and connectivity checks run outside the mutex. Only the state checks and the
     * rendering take the lock.
     */
    override fun showAd() {
        coroutineScope.launch {
            // Public API validation (outside mutex)
            val validationFailReason = checkShowPreconditions()
            if (validationFailReason != null) {
                notifyShowFailed(validationFailReason)
                return@launch
            }

            // Perform show operation under mutex
            mutex.withLock {
                performShow()
            }
        }
    }

    /**
     * The value is read from applicationStateFlow at the moment of the call. Background takes
     * priority, so being offline while in the background reports SdkPausedState.
     */
    private fun checkShowPreconditions(): ShowFailReason? {
        // Check if SDK is in background
        val isInBackground = applicationStateProvider.applicationStateFlow.value == ApplicationState.BACKGROUND
        if (isInBackground) {
            logger.w("onShow failed due to the SDK being in paused state.")
            return ShowFailReason.SdkPausedState
        }
        // Check network state before cache validation
        if (!networkChecker.isConnected()) {
            logger.w("No internet connection - aborting showAd")
            return ShowFailReason.InternetConnectionOff
        }
        return null
    }

    /**
     * This must run with the mutex held, because validateShowState and renderAd both write state.
     * The order is state validation, then ad info lookup, then render, and the first failure is
     * reported and stops the show.
     */
    private fun performShow() {
        val currentState = getState()
        // Validate state and handle pre-render cache failures
        val validationResult = validateShowState(currentState)
        if (validationResult != null) {
            notifyShowFailed(validationResult)
            return
        }
        // Resolve ad info
        val adInfo = resolveAdInfo(currentState)
        if (adInfo == null) {
            notifyShowFailed(ShowFailReason.UnknownError)
            return
        }
        renderAd(adInfo, currentState)
    }

    /**
     * For example, a HIDDEN view with network FAILED returns AdNotReady. CACHED with an expired
     * TTL is switched to FAILED and returns AdExpired, so isAdCached then turns false and a new
     * loadAd is accepted.
     */
    private fun validateShowState(currentState: DisplayBannerAdUnitState): ShowFailReason? {
        // Check destroyed state
        if (currentState.viewState == ViewState.DESTROYED) {
            logger.e("showAd() called after destruction - ignoring")
            return ShowFailReason.UnknownError
        }

        // Check view state
        if (currentState.viewState == ViewState.NOT_CREATED) {
            logger.e("showAd() called before view creation - ignoring")
            return ShowFailReason.UnknownError
        }

        // Check network state before cache validation
        if (currentState.networkState != NetworkState.CACHED) {
            logger.w("showAd() called while no ad cached yet - state: $currentState")
            return ShowFailReason.AdNotReady
        }

        // Validate cache expiry before any show attempt
        if (!adInfoCacheProvider.isCacheValid()) {
            logger.w("showAd() called but cached banner expired (TTL)")
            updateNetworkState(NetworkState.FAILED)
            return ShowFailReason.AdExpired
        }

        return null
    }

    /**
     * This checks the network state only, with no TTL or payload check; isAdAvailable is the
     * stricter test.
     */
    override fun isAdCached(): Boolean {
        return getState().networkState == NetworkState.CACHED
    }

    /**
     * This runs synchronously and without the lock. It returns true only when the state is CACHED
     * and both the cache and the payload are valid. A CACHED state with invalid content is
     * corrected to FAILED in a background coroutine.
     */
    override fun isAdAvailable(): Boolean {
        val currentState = getState()

        // Network state must be CACHED
        if (currentState.networkState != NetworkState.CACHED) {
            return false
        }

        // Validate ad info availability
        val cacheValid = adInfoCacheProvider.isCacheValid()
        val payloadValid = adInfoCacheProvider.isPayloadValid()
        if (cacheValid && payloadValid) {
            return true
        }

        // Cache invalid - update state asynchronously
        coroutineScope.launch {
            mutex.withLock {
                // The state is read again under the lock because it may have changed since the
                // unlocked read, for example through a show that set IDLE or a destroy.
                val state = getState()
                // Double-check no concurrent operation changed state
                if (state.viewState != ViewState.DESTROYED &&
                    state.networkState == NetworkState.CACHED
                ) {
                    logger.d("Cache validation failed in isAdAvailable - updating state to FAILED")
                    updateNetworkState(NetworkState.FAILED)
                }
            }
        }
        return false
    }

    /**
     * A missing cache entry only logs here; performShow turns the null into UnknownError.
     */
    private fun resolveAdInfo(currentState: DisplayBannerAdUnitState): AdInfo? {
        // Use cached ad info
        val adInfo = adInfoCacheProvider.adInfo?.adInfo

        if (adInfo == null) {
            logger.w("showAd() called but banner not cached - state: $currentState")
        }

        return adInfo
    }

    /**
     * Before the wrapper renders, the state is set to network IDLE and view VISIBLE. The AdShown
     * event and clicks therefore pass their VISIBLE checks, and a fresh loadAd is accepted while
     * the ad is on screen.
     */
    private fun renderAd(adInfo: AdInfo, currentState: DisplayBannerAdUnitState) {
        // State stored: VISIBLE
        stateProvider.updateState(
            currentState.copy(
                networkState = NetworkState.IDLE,
                viewState = ViewState.VISIBLE
            )
        )

        // Display
        val trackingData = DisplayBannerTrackingData(
            adInfo = adInfo,
            customTag = customTagStorage.customTag ?: "",
            placementId = placementID
        )
        // The ad markup in adm becomes the HTML that the wrapper renders.
        val htmlAdContent = HtmlAdContent(adInfo.adm)

        // An OM instance is stored here so that onAdShown finds it through get(). If none is
        // stored, onAdShown creates one itself.
        omSdkStorage.createAndStore()
        displayBannerWrapper.showAd(htmlAdContent, trackingData)

        // This unit is passed as the ViewableListener, so the tracker reports viewability through
        // onViewable with the same trackingData that was used for the render.
        viewabilityManager.prepareTracking(
            view = displayBannerWrapper.view,
            listener = this,
            scope = coroutineScope,
            trackingData = trackingData
        )
    }

    private fun notifyShowFailed(reason: ShowFailReason) {
        displayListenerStore.getListener()?.onShowFailed(placementID = externalPlacementID, failReason = reason)
    }

    override fun setListener(listener: DisplayListener?) {
        displayListenerStore.setListener(listener)
    }

    /**
     * This runs from init, before events are collected, so the view is styled before anything is
     * shown.
     */
    private fun applyViewParams() {
        displayBannerConfig.applyParams(getExistingDisplayBannerView())
    }

    override fun getExistingDisplayBannerView(): View {
        return displayBannerWrapper.view
    }

    override fun getActivity(): Activity? {
        return activityProvider.getActivity()
    }

    /**
     * This reports LoadAlreadyInProgress without touching state. It waits for the mutex, so it
     * follows any locked step already under way.
     */
    override fun triggerMultipleLoadAdCallsDuringHoldError() {
        coroutineScope.launch {
            mutex.withLock {
                displayListenerStore.getListener()?.onLoadFailed(externalPlacementID, LoadFailReason.LoadAlreadyInProgress)
            }
        }
    }

    /**
     * Registered jobs are cancelled first, including a loadAd that may be waiting for this same
     * lock. A unit in NOT_CREATED or DESTROYED is left as it is. Otherwise tracking, the OM
     * session, app-state tracking, the view, the wrapper, the cached info, the activity and the
     * tag are all released, and the state is replaced with IDLE and DESTROYED.
     */
    override fun destroyAd() {
        coroutineScope.launch {
            mutex.withLock {
                // Cancel all pending operations
                jobRegistry.cancelAll()

                val currentState = getState()
                if (currentState.viewState == ViewState.NOT_CREATED) {
                    logger.e("destroyAd() called before view creation - ignoring")
                } else if (currentState.viewState != ViewState.DESTROYED) {

                    // The close event is sent only if the ad was on screen at destroy time.
                    if (getState().viewState == ViewState.VISIBLE) {
                        val payload = adInfoCacheProvider.adInfo?.adInfo?.trackingEventPayload ?: ""
                        eventTracker.sendInternalCloseAdEvent(payload)
                    }
                    viewabilityManager.stopTracking()
                    omSdkStorage.stopAndClear()

                    // After this call, background and foreground changes no longer pause or resume
                    // viewability.
                    stopAppStateTracking()
                    removeViewFromParent()
                    displayBannerWrapper.destroyAd()
                    // Cached info is dropped, so a unit re-created through createDisplayBannerView
                    // has to load again.
                    adInfoCacheProvider.removeAdInfo()

                    activityProvider.clearActivity()
                    customTagStorage.clear()
                    stateProvider.updateState(
                        DisplayBannerAdUnitState(
                            networkState = NetworkState.IDLE,
                            viewState = ViewState.DESTROYED
                        )
                    )
                } else {
                    logger.d("destroyAd() - already destroyed")
                }
            }
        }
    }

    /**
     * The view is detached only when its parent is a ViewGroup, and a view with no parent is left
     * as it is.
     */
    private fun removeViewFromParent() {
        displayBannerWrapper.view.let { bannerView ->

            // Remove from parent if attached
            val parent = bannerView.parent
            if (parent is ViewGroup) {
                parent.removeView(bannerView)
            }
        }
    }

    /**
     * The holder is read without the mutex, so callers outside the lock may see a state that is
     * about to change.
     */
    override fun getState(): DisplayBannerAdUnitState {
        return stateProvider.get()
    }

    override fun setAdapterInformation(info: MediationAdapterInfo) {
        adInfoCacheProvider.setAdapterInformation(info)
    }

    /**
     * The tag is stored asynchronously under the lock, and only when the view state is HIDDEN or
     * VISIBLE. It is later read by loads, AdData and tracking data.
     */
    override fun setCustomTag(tag: String) {
        coroutineScope.launch {
            mutex.withLock {
                val currentState = getState()
                when (currentState.viewState) {
                    ViewState.DESTROYED -> {
                        logger.e("setCustomTag() called after destruction - ignoring")
                    }

                    ViewState.NOT_CREATED -> {
                        logger.e("setCustomTag() called before view creation - ignoring")
                    }

                    else -> {
                        customTagStorage.setCustomTag(tag)
                    }
                }
            }
        }
    }

    /**
     * Updates network state in [stateProvider]. This operation does not acquire the mutex.
     * The caller is responsible for ensuring thread safety by locking the mutex before calling this method.
     *
     * @param newNetworkState The new [NetworkState] to apply.
     */
    private fun updateNetworkState(newNetworkState: NetworkState) {
        // The copy keeps the current view state and replaces only the network state.
        val currentState = getState()
        stateProvider.updateState(
            currentState.copy(
                networkState = newNetworkState
            )
        )
    }

    /**
     * For example, pricing 1.5 and tag "" give eCPM 1.5 with an empty customTag. The transactionId
     * comes from the placement config for the internal placementID.
     */
    private fun createAdData(eCPM: Double, customTag: String): AdData {
        return AdData(
            placementType = AdUnit.PlacementType.DisplayBannerAd,
            sessionID = sessionManager.sessionID,
            placementID = placementID,
            countryCode = configManager.country,
            eCPM = eCPM,
            transactionID = PlacementConfigProvider.getPlacementConfig(PlacementId(placementID)).transactionId,
            customTag = customTag
        )
    }

    /**
     * This is called by the viewability manager registered in renderAd and runs without the mutex.
     * The OM impression fires only when a session instance exists, but the internal impression
     * event and onImpression are sent regardless.
     */
    override fun onViewable(trackingData: DisplayBannerTrackingData) {
        // Trigger impression occurrence event
        omSdkStorage.get()?.impressionOccurredEvent()

        // Create impression callback data
        val impressionData = displayBannerTrackingMapper.mapToImpressionData(trackingData)

        // Send internal impression tracking event
        val payload = adInfoCacheProvider.adInfo?.adInfo?.trackingEventPayload ?: ""
        eventTracker.sendImpressionEvent(payload)

        // Notify listener with impression callback
        displayListenerStore.getListener()?.onImpression(externalPlacementID, impressionData)
    }

    /**
     * A stray AdShown outside VISIBLE is dropped. Otherwise an OM session is built from the cached
     * verifications, or an empty list, and bound to the banner view. The rendered event is then
     * sent, onShow is called, and finally the viewability session starts.
     */
    private fun onAdShown() {
        // Check if ad has been displayed in the view
        val currentState = getState()
        if (currentState.viewState != ViewState.VISIBLE) {
            logger.d("AdShown event ignored - current viewState: $currentState")
            return
        }

        // Get OM SDK verifications from adInfo
        val verificationScriptResources = adInfoCacheProvider.adInfo?.adInfo?.verifications ?: emptyList()

        // Get or create OM SDK instance
        val omidAdSession = omSdkStorage.get() ?: omSdkStorage.createAndStore()

        omidAdSession?.let { session ->
            session.createAdSession(verificationScriptResources)
            displayBannerWrapper.registerAdView(session)
            displayBannerWrapper.addFriendlyObstruction(session)
            session.start()
            session.loadedEvent()

        } ?: logger.e("Failed to get or create OM SDK instance for AdShown event")

        // Send AdRendered internal event
        val payload = adInfoCacheProvider.adInfo?.adInfo?.trackingEventPayload ?: ""
        eventTracker.sendInternalAdRenderedEvent(payload)

        displayListenerStore.getListener()?.onShow(externalPlacementID)

        // Start viewability tracking
        viewabilityManager.startSession()
    }

    /**
     * Starts tracking for application foreground/background transitions.
     * This should be called when the DisplayBannerAdUnit is initialized.
     */
    private fun startViewabilityTracking() {
        // The callback pauses viewability on BACKGROUND and resumes it on FOREGROUND, and every
        // other state is ignored. destroyAd ends it through stopAppStateTracking.
        applicationStateProvider.startTracking(scope = coroutineScope) { state ->
            when (state) {
                ApplicationState.BACKGROUND -> {
                    logger.d("Application went to background - pausing viewability tracking")
                    viewabilityManager.pauseTracking()
                }

                ApplicationState.FOREGROUND -> {
                    logger.d("Application returned to foreground - resuming viewability tracking")
                    viewabilityManager.resumeTracking()
                }

                else -> return@startTracking
            }
        }
    }

    /**
     * Stops tracking for application state transitions.
     * This should be called when the DisplayBannerAdUnit is destroyed.
     */
    private fun stopAppStateTracking() {
        applicationStateProvider.stopTracking()
    }
}
