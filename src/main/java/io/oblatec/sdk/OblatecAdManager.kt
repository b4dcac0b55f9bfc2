/*
 * Keeps a process-wide registry of ad units keyed by the placementID string the caller passes, in
 * two maps: audio ad units in adUnits, guarded by adUnitsLock, and display banner units in
 * displayBannerAdUnits, guarded by displayBannerLock together with pendingLoadRequests. Most
 * public entry points look the key up in the audio map first, then in the display banner map, and
 * forward the call, or log a warning and return when neither map holds it. A display banner loadAd
 * that arrives before SDK initialization is parked in pendingLoadRequests and replayed by
 * loadPendingAds when the listener registered in the init block reports success. Listeners set
 * here are stored and pushed to every existing unit, and units created later receive the stored
 * one.
 */
package io.oblatec.sdk

import android.app.Activity
import android.view.View
import io.oblatec.internal.initialization.SdkInitState
import io.oblatec.internal.displaybanner.BannerAdUnit
import io.oblatec.internal.displaybanner.DisplayBannerAd
import io.oblatec.internal.logging.AppLog
import io.oblatec.internal.mediation.MediationAdapterInfo
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
object OblatecAdManager {

    /**
     * Last value passed to setDisplayListener, possibly null; createDisplayBannerAd hands it to
     * each new banner unit, so banners created after the call get the same listener.
     */
    private var displayListener: DisplayListener? = null

    /**
     * Last value passed to setAudioListener; createAdUnit applies it to every audio unit it
     * builds, so the order of setAudioListener and the create calls does not matter.
     */
    private var audioAdListener: AdListener? = null

    /**
     * Keys are the full placementID strings, including any "*" instance suffix. Reads and writes
     * take adUnitsLock, but most callers copy the unit reference out of the lock and call it after
     * releasing the lock, so the unit can be replaced or destroyed meanwhile.
     */
    private val adUnits = mutableMapOf<String, AdUnit>()
    private val adUnitsLock = Any()

    /**
     * Placement keys whose display banner loadAd came before SDK initialization. Being a set, it
     * holds at most one entry per placement, which is what lets loadAd spot a second request. Only
     * touched under displayBannerLock.
     */
    private val pendingLoadRequests = mutableSetOf<String>()

    /**
     * One banner unit per placementID key. createDisplayBannerAd replaces the entry when it is
     * called with a different activity.
     */
    private val displayBannerAdUnits = mutableMapOf<String, BannerAdUnit>()
    private val displayBannerLock = Any()

    /**
     * The SupervisorJob keeps a failing child launched by destroyAdUnit from cancelling the scope,
     * so later destroyAdUnit calls still run. Work runs on the SDK's main-thread dispatcher.
     */
    private var scope: CoroutineScope = CoroutineScope(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + SupervisorJob())

    // Internal use only.
    private val displayBannerFactory: DisplayBannerAd by lazy {
        // Being lazy, appComponent is read only on the first createDisplayBannerAd. In the
        // uninitialized branch that method calls initDi before this property is first touched.
        OblatecSDK.oblatecSDKCore.appComponent.displayBannerFactory
    }

    private val initializationListener = object : SdkInitializationListener {
        override fun onInitializationSucceed() {
            // Replays every parked display banner load. Audio units are not involved here.
            loadPendingAds()
        }

        // On failure the parked placements stay in pendingLoadRequests, so while the SDK stays
        // uninitialized a further loadAd for one of them takes the duplicate-request error branch.
        override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
            // No action needed on failure
        }
    }

    init {
        // Runs once, when the object is first accessed, so the listener is in place before any
        // placement can be registered in the maps.
        OblatecSDK.addOnInitializationListener(initializationListener)
    }

    /**
     * Create standard audio-only banner ad with configurable banner view.
     * @param activity The activity context used for ad creation.
     * @param placementID The placement ID for the ad.
     */
    @JvmStatic
    fun createAudioBannerAd(activity: Activity, placementID: String) {
        // All four audio creators share createAdUnit and differ only in the InternalPlacementType
        // they pass.
        createAdUnit(activity, InternalPlacementType.AudioBannerAd, placementID)
    }

    /**
     * Create audio-only icon ad with configurable position and size.
     * @param activity The activity context used for ad creation.
     * @param placementID The placement ID for the ad.
     */
    @JvmStatic
    fun createAudioIconAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.AudioIconAd, placementID)
    }

    /**
     * Create a standard display banner ad.
     *
     * Only one instance per `placementID` is kept. If an instance already exists for the same activity,
     * its existing view is returned; otherwise the existing instance is removed and a new one is created.
     *
     * @param activity The activity context used for ad creation.
     * @param placementID The placement ID for the ad.
     * @return `View` The ad view.
     */
    @JvmStatic
    fun createDisplayBannerAd(activity: Activity, placementID: String): View {
        // The whole method holds displayBannerLock, so lookup, replacement and insertion for a key
        // are atomic with respect to loadAd, destroyAdUnit and loadPendingAds.
        synchronized(displayBannerLock) {
            // Read once, so the log branch and the debug log further down agree even if
            // initialization finishes during this call.
            val isOblatecSDKInitialized = SdkInitState.isInitialized()

            val existingAdUnit = displayBannerAdUnits[placementID]
            if (existingAdUnit != null) {
                val existingActivity = existingAdUnit.getActivity()

                // If the same activity, return the existing display banner view
                if (existingActivity == activity) {
                    // Activity does not override equals, so the check above matches only the same
                    // instance. A recreated activity, for example after a configuration change,
                    // counts as different and takes the replacement path below.
                    AppLog.w("createDisplayBannerView() called when view already created - current state: ${existingAdUnit.getState()}")
                    AppLog.i("Returning existing DisplayBanner view for ${describePlacement(placementID)}.")
                    return existingAdUnit.getExistingDisplayBannerView()
                }

                // A different activity replaces the existing ad unit
                existingAdUnit.removeAd()
                // pendingLoadRequests is left as is, so a load parked for this key is applied by
                // loadPendingAds to the replacement unit created below.
                displayBannerAdUnits.remove(placementID)
            }

            if (!isOblatecSDKInitialized) {
                // If the SDK is not yet initialized, initialize the DI and hold the request
                OblatecSDK.oblatecSDKCore.initDi(activity.applicationContext)
                AppLog.w("Created new DisplayBannerAdUnit for placementID ${describePlacement(placementID)} on hold, waiting for a successful init")
            } else {
               AppLog.i("Creating display banner view for placement: ${describePlacement(placementID)}")
            }

            // Strips the "*" instance suffix, for example "abc*2" becomes "abc". The factory
            // receives both the base ID and the full key, and the map keeps the full key, so
            // "abc*1" and "abc*2" are separate units.
            val placementId = getPlacementId(placementID)

            val newAdUnit = displayBannerFactory.create(activity, placementId, placementID)
            // Stored before the view is built, so the unit is already findable by loadAd and the
            // other entry points once this lock is released.
            displayBannerAdUnits[placementID] = newAdUnit

            // Can be null when no display listener has been set yet. A later setDisplayListener
            // reaches this unit through the map.
            newAdUnit.setListener(displayListener)

            if (isOblatecSDKInitialized) {
                AppLog.d("Created new DisplayBannerAdUnit for ${describePlacement(placementID)}.")
            }

            // The view is built while the lock is still held, so no other banner call for this key
            // can run in between.
            return newAdUnit.createDisplayBannerView()
        }
    }

    /**
     * Create rewarded audio-only banner ad with configurable banner view.
     * @param activity The activity context used for ad creation.
     * @param placementID The placement ID for the ad.
     */
    @JvmStatic
    fun createRewardedAudioBannerAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.RewardedAudioBannerAd, placementID)
    }

    /**
     * Create rewarded audio-only icon ad with configurable position and size.
     * @param activity The activity context used for ad creation.
     * @param placementID The placement ID for the ad.
     */
    @JvmStatic
    fun createRewardedAudioIconAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.RewardedAudioIconAd, placementID)
    }

    /**
     * Destroys the ad unit associated with the given placement ID, releasing its resources.
     * The ad unit is flagged for destruction; if it is currently playing, its ad is removed first.
     * This method runs on a coroutine within the manager's scope.
     *
     * @param placementID The unique identifier for the ad placement.
     */
    @JvmStatic
    fun destroyAdUnit(placementID: String) {
        // Returns at once; the teardown runs later on the main dispatcher, so isPlacementExist
        // called right after this may still return true.
        scope.launch {
            // The reference is copied out so the lock is not held across the suspending join
            // below.
            val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
            if (audioAdUnit != null) {
                // Flagged before removeAd, so the unit is already marked while its ad is being
                // taken down.
                audioAdUnit.flagForDestruction()
                if (audioAdUnit.isPlaying()) {
                    audioAdUnit.removeAd()
                    // Suspends until the removal coroutine finishes, so release does not run while
                    // removal is still in progress. A null job skips the wait.
                    audioAdUnit.removeAdJob?.join()
                }
                audioAdUnit.release()
                // The entry is removed only after release has returned, so lookups made during the
                // wait still find the flagged unit.
                synchronized(adUnitsLock) {
                    adUnits.remove(placementID)
                }
                // An audio unit wins: when both maps hold the same key, the display banner entry
                // is left untouched.
                return@launch
            }

            synchronized(displayBannerLock) {
                val displayBannerAdUnit = displayBannerAdUnits[placementID]
                if (displayBannerAdUnit != null) {
                    AppLog.i("Destroying ad unit for ${describePlacement(placementID)}.")
                    displayBannerAdUnit.destroyAd()
                    displayBannerAdUnits.remove(placementID)
                    // Clearing the parked load keeps a banner created later under the same key
                    // from inheriting a load requested for the destroyed one.
                    pendingLoadRequests.remove(placementID)
                    return@launch
                }
            }

            // Reached only when neither map holds the key at the moment each one is checked.
            AppLog.w("destroyAdUnit failed, ${describePlacement(placementID)} has not been created.")
        }
    }

    /**
     * Check if an ad is available.
     * @param placementID The placement ID for the ad.
     * @return Boolean indicating if an ad is available.
     */
    @JvmStatic
    fun isAdAvailable(placementID: String): Boolean {
        // Audio units answer directly with no log; only the display banner path logs the outcome.
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            return audioAdUnit.isAdAvailable()
        }

        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit != null) {
                val isDisplayBannerAdAvailable = displayBannerAdUnit.isAdAvailable()
                if (isDisplayBannerAdAvailable) {
                    AppLog.i("Ad is available for ${describePlacement(placementID)}.")
                } else {
                    AppLog.w("Ad is not available for ${describePlacement(placementID)}.")
                }
                return isDisplayBannerAdAvailable
            }
        }

        // An unknown key reports false rather than throwing.
        AppLog.w("IsAdAvailable failed, ${describePlacement(placementID)} has not been created.")
        return false
    }

    /**
     * Check if an ad has been cached for the placement.
     * @param placementID The placement ID for the ad.
     * @return Boolean indicating if an ad is cached.
     */
    @JvmStatic
    fun isAdCached(placementID: String): Boolean {
        // The existence check takes each lock in turn and the lookups below take them again, so a
        // unit removed in between falls through to the final false.
        if (!isPlacementExist(placementID)) {
            AppLog.w("IsAdCached failed, placement doesn't exist")
            return false
        }

        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            return audioAdUnit.isAdCached()
        }

        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit != null) {
                return displayBannerAdUnit.isAdCached()
            }
        }

        // Reached only if the unit disappeared after isPlacementExist returned true.
        return false
    }

    /**
     * Check if any ad is currently playing.
     * @return Boolean indicating if any ad is playing.
     */
    @JvmStatic
    fun isAnyAudioAdPlaying(): Boolean {
        synchronized(adUnitsLock) {
            // isStartedPlaying runs on every audio unit while adUnitsLock is held. Display banner
            // units are not considered.
            return adUnits.values.any { it.isStartedPlaying() }
        }
    }

    /**
     * Check if an ad is currently playing for the given placement ID.
     * @param placementID The placement ID for the ad.
     * @return Boolean indicating if the ad is playing.
     */
    @JvmStatic
    fun isAudioAdPlaying(placementID: String): Boolean {
        if (!isPlacementExist(placementID)) {
            AppLog.w("IsAdPlaying failed, placement doesn't exist")
            return false
        }
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        // A key that exists only as a display banner passes the existence check above and still
        // yields false here.
        return audioAdUnit?.isStartedPlaying() ?: false
    }

    /**
     * Checks whether a placement exists for the given placement ID.
     *
     * @param placementID The unique identifier of the placement to check.
     * @return `true` if the placement exists, `false` otherwise.
     */
    @JvmStatic
    fun isPlacementExist(placementID: String): Boolean {
        // The two locks are taken one after the other and never nested, and the audio map is
        // checked first.
        synchronized(adUnitsLock) {
            if (adUnits.containsKey(placementID)) return true
        }

        synchronized(displayBannerLock) {
            if (displayBannerAdUnits.containsKey(placementID)) return true
        }

        return false
    }

    /**
     * Load the ad associated with the given placement ID.
     * Only one ad request per placement can be waited on during SDK initialization.
     * Additional calls to loadAd while a request is waiting trigger an error on the ad unit;
     * the waiting request is loaded once the SDK is successfully initialized.
     *
     * @param placementID The unique identifier for the ad placement.
     */
    @JvmStatic
    fun loadAd(placementID: String) {
        // Only display banners are loaded here; a key that exists only as an audio unit gets the
        // "has not been created" warning. Example: while uninitialized, the first loadAd("p")
        // parks "p" and returns, a second loadAd("p") raises the error on the unit, and after a
        // successful init loadPendingAds loads "p" once and clears it.
        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit != null) {
                // The state is read while displayBannerLock is held, and loadPendingAds takes the
                // same lock, so a request cannot be parked after the replay has already cleared
                // the set.
                if (!SdkInitState.isInitialized()) {
                    if (placementID in pendingLoadRequests) {
                        AppLog.w("Another loadAd is triggered and waiting for a response.")
                        displayBannerAdUnit.triggerMultipleLoadAdCallsDuringHoldError()
                        return
                    }

                    AppLog.w("SDK is not initialized. Ad unit creation and Ad load will be done automatically after a successful initialization.")
                    pendingLoadRequests.add(placementID)

                    return
                }

                AppLog.i("Loading ad for ${describePlacement(placementID)}.")
                // Once initialized, every call loads directly; no duplicate detection applies.
                displayBannerAdUnit.loadAd()
                return
            }

            AppLog.w("loadAd failed, ${describePlacement(placementID)} has not been created.")
        }
    }

    /**
     * Removes an ad by its placement ID.
     * If an ad unit exists for the specified placement ID, its ad is removed.
     *
     * @param placementID The unique identifier for the ad placement.
     */
    @JvmStatic
    fun removeAd(placementID: String) {
        // An audio unit takes precedence, and removal is forwarded without logging.
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            audioAdUnit.removeAd()
            return
        }

        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit == null) {
                AppLog.w("removeAd failed, ${describePlacement(placementID)} has not been created.")
                return
            }

            AppLog.i("Removing ad for ${describePlacement(placementID)}.")
            // The banner unit stays in the map, so the placement can be loaded and shown again;
            // only destroyAdUnit removes the entry.
            displayBannerAdUnit.removeAd()
        }
    }

    /**
     * Resume a suspended ad associated with the given placement ID.
     *
     * @param placementID The unique identifier for the ad placement.
     */
    @JvmStatic
    fun resumeAd(placementID: String) {
        // Audio units only; a display banner key fails the lookup and logs the warning.
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("ResumeAd failed, placement doesn't exist")
            return
        }
        audioAdUnit.resumeAd()
    }

    /**
     * Sets mediation adapter details for a specific placement ID.
     * This method allows you to store information about the mediation adapter
     * used for a particular display banner ad placement.
     *
     * @param placementID The unique identifier for the ad placement.
     * @param mediationName The name of the mediation service.
     * @param mediationVersion The version of the mediation service.
     * @param adapterVersion The version of the adapter for the mediation service.
     * @param floorPrice The floor price of the adapter.
     */
    @JvmStatic
    @JvmOverloads
    fun setAdapterInformation(
        placementID: String,
        mediationName: String,
        mediationVersion: String,
        adapterVersion: String,
        floorPrice: String? = null
    ) {
        // Built before taking the lock. floorPrice stays null when the Java overload without it is
        // used.
        val adapterInfo = MediationAdapterInfo(
            mediationName = mediationName,
            mediationVersion = mediationVersion,
            adapterVersion = adapterVersion,
            floorPrice = floorPrice
        )

        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit == null) {
                AppLog.w("setAdapterInformation failed, ${describePlacement(placementID)} has not been created.")
                return
            }
            // Only display banner units carry adapter information; an audio key takes the warning
            // path above.
            displayBannerAdUnit.setAdapterInformation(adapterInfo)
            AppLog.i("Adapter information set for ${describePlacement(placementID)}: $adapterInfo")
        }
    }

    /**
     * Set the AdListener to handle ad events.
     * This listener will be shared between ad units and applied to their visual elements.
     * @param adListener The AdListener implementation.
     */
    @JvmStatic
    fun setAudioListener(adListener: AdListener?) {
        // The field is written before the lock is taken, so a unit created concurrently gets
        // either the old or the new value. All units present once the lock is held receive the new
        // one, and null is passed through as is.
        audioAdListener = adListener
        synchronized(adUnitsLock) {
            adUnits.values.forEach { it.setAudioAdListener(adListener) }
            AppLog.i("Audio listener set")
        }
    }

    /**
     * Sets the color used by the animation during audio-only playback for a specific ad.
     * [setAudioOnlyBackgroundColor] defines the underlying background color.
     * If the placement has not been created, this method logs a warning and does not apply changes.
     *
     * @param placementID The unique identifier of the placement whose audio-only animation color you want to set.
     * @param hexColor A color string representing the animation color to be applied.
     */
    @JvmStatic
    fun setAudioOnlyAnimationColor(placementID: String, hexColor: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetAudioOnlyAnimation failed, placement doesn't exist")
            return
        }
        // The hex string is forwarded unchanged; no parsing or validation happens here.
        audioAdUnit.visualizationManager.setAudioOnlyAnimationColor(hexColor)
    }

    /**
     * Sets the color of the background behind the animation during audio-only playback for a specific ad.
     * The animation uses the color defined by [setAudioOnlyAnimationColor].
     * If the placement has not been created, this method logs a warning and does not apply changes.
     *
     * @param placementID The unique identifier of the placement whose audio-only background color you want to set.
     * @param hexColor A color string representing the background color to be applied.
     */
    @JvmStatic
    fun setAudioOnlyBackgroundColor(placementID: String, hexColor: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetAudioOnlyBackground failed, placement doesn't exist")
            return
        }
        // Forwarded unchanged, like the animation color; the two colors are stored separately, so
        // the calls can be made in either order.
        audioAdUnit.visualizationManager.setAudioOnlyBackgroundColor(hexColor)
    }

    /**
     * Sets the list of activities in which the ad of the given placement may automatically resume.
     * This function updates the whitelist of activities for ad resumption.
     *
     * @param placementID The unique identifier for the ad placement.
     * @param activities The list of activity classes that are allowed to trigger ad resume.
     *
     * Note: This function works in conjunction with [OblatecAdManager.suspendAd] and [OblatecAdManager.resumeAd].
     */
    @JvmStatic
    fun setAutoResumeAdsActivitiesList(placementID: String,  activities: List<Class<out Activity>>) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            // toSet drops duplicate classes, and the whole set is handed over on each call.
            audioAdUnit.setWhitelistedActivities(activities.toSet())
            return
        }

        // Display banner keys also reach this warning because only the audio map is checked.
        AppLog.w("setAutoResumeAdsActivitiesList failed, ${describePlacement(placementID)} has not been created.")
    }

    /**
     * Set banner position.
     * @param position The position for the banner.
     */
    @JvmStatic
    fun setBannerPosition(placementID: String, position: AdPosition.BannerPosition) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetBannerPosition failed, placement doesn't exist")
            return
        }
        // Audio units only, with no check of the placement type here.
        audioAdUnit.setBannerPosition(position)
    }

    /**
     * Sets a custom tag for the ad unit with the given placement ID.
     *
     * @param placementID The unique identifier for the ad placement.
     * @param tag The custom tag to associate with the ad unit.
     */
    @JvmStatic
    fun setCustomTag(placementID: String, tag: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            // An audio unit takes the tag without logging; a banner unit logs it first.
            audioAdUnit.setCustomTag(tag)
            return
        }

        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit == null) {
                AppLog.w("setCustomTag failed, ${describePlacement(placementID)} has not been created.")
                return
            }
            AppLog.i("Setting custom tag for ${describePlacement(placementID)}: $tag")
            displayBannerAdUnit.setCustomTag(tag)
        }
    }

    /**
     * Set the DisplayListener to handle display banner ad events.
     * This listener will be applied to all display banner ad units.
     * @param displayListener The DisplayListener implementation. You can remove the listener by setting it to null.
     */
    @JvmStatic
    fun setDisplayListener(displayListener: DisplayListener?) {
        // Same pattern as setAudioListener: the field is stored for future banners and pushed to
        // every current one under the lock. Null clears the listener on all of them.
        this.displayListener = displayListener
        synchronized(displayBannerLock) {
            displayBannerAdUnits.values.forEach { it.setListener(displayListener) }
            AppLog.i("Display listener set")
        }
    }

    /**
     * Set icon action button position.
     * @param position The position for the action button.
     */
    @JvmStatic
    fun setIconActionButtonPosition(placementID: String, position: AdUnit.ActionButtonPosition) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetIconActionButtonPosition failed, placement doesn't exist")
            return
        }
        // Audio units only; the position is forwarded unchanged.
        audioAdUnit.setIconActionButtonPosition(position)
    }

    /**
     * Set icon position with offsets and drag support.
     * @param iconPosition Position on screen.
     * @param xOffset Horizontal offset.
     * @param yOffset Vertical offset.
     * @param draggable Whether the icon should be draggable.
     */
    @JvmStatic
    @JvmOverloads
    fun setIconPosition(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int, draggable: Boolean = false) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetIconPosition failed, placement doesn't exist")
            return
        }
        // With JvmOverloads, Java callers also get an overload without draggable, which then
        // defaults to false. Offsets are passed through unchecked.
        audioAdUnit.setIconPosition(iconPosition, xOffset, yOffset, draggable)
    }

    /**
     * Set icon rectangle with a relative position.
     * @param leftFrac Left edge.
     * @param bottomFrac Bottom edge.
     * @param rightFrac Right edge.
     * @param topFrac Top edge.
     * @param iconPositionOrdinal Ordinal of the reference icon position.
     * @param draggable Whether the icon should be draggable.
     */
    @JvmStatic
    @JvmOverloads
    fun setIconRect(placementID: String, leftFrac: Float, bottomFrac: Float, rightFrac: Float, topFrac: Float, iconPositionOrdinal: Int, draggable: Boolean = false) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("setIconRect failed, placement doesn't exist")
            return
        }
        // The fractions and the ordinal are forwarded unvalidated; any range checking is left to
        // the unit.
        audioAdUnit.setIconRect(leftFrac, bottomFrac, rightFrac, topFrac, iconPositionOrdinal, draggable)
    }

    /**
     * Set icon size.
     * @param size Icon size.
     */
    @JvmStatic
    fun setIconSize(placementID: String, size: Int) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetIconSize failed, placement doesn't exist")
            return
        }
        // The size is passed through as given, with no bounds check here.
        audioAdUnit.setIconSize(size)
    }

    /**
     * Sets the color of the progress bar for a specific ad placement in audio-only mode.
     * If the placement has not been created yet,
     *  this method will log a warning and will not apply the changes.
     *
     * @param placementID The unique identifier of the placement whose progress bar color you want to set.
     * @param hexColor A hex color string representing the color to be applied to the progress bar.
     */
    @JvmStatic
    fun setProgressBarColor(placementID: String, hexColor: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetProgressBar failed, placement doesn't exist")
            return
        }
        // Like the other visualization setters, it reaches the unit through visualizationManager
        // and forwards the string unchanged.
        audioAdUnit.visualizationManager.setProgressBarColor(hexColor)
    }

    /**
     * Set rewarded popup banner position.
     * @param bannerPosition The position for the banner popup.
     */
    @JvmStatic
    fun setRewardedPopupBannerPosition(placementID: String, bannerPosition: AdPosition.BannerPosition) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetRewardedPopupBannerPosition failed, placement doesn't exist")
            return
        }
        // Audio units only; a display banner key logs the warning and does nothing.
        audioAdUnit.setRewardedPopupBannerPosition(bannerPosition)
    }

    /**
     * Set rewarded popup icon position with offsets.
     * @param iconPosition Position on screen.
     * @param xOffset Horizontal offset.
     * @param yOffset Vertical offset.
     */
    @JvmStatic
    fun setRewardedPopupIconPosition(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetRewardedPopupIconPosition failed, placement doesn't exist")
            return
        }
        // Offsets are forwarded as given, with no range check here.
        audioAdUnit.setRewardedPopupIconPosition(iconPosition, xOffset, yOffset)
    }

    /**
     * Set rewarded pop-up type.
     * @param type The type of pop-up.
     */
    @JvmStatic
    fun setRewardedPopupType(placementID: String, type: AdUnit.PopUpType) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SetRewardedPopupType failed, placement doesn't exist")
            return
        }
        // Audio units only; the type is forwarded as given.
        audioAdUnit.setRewardedPopUpType(type)
    }

    /**
     * Checks whether game audio should be preserved for the given placement ID.
     * This is `true` for zero-volume ads.
     *
     * @param placementID The unique identifier of the placement to check.
     * @return `true` if game audio should be preserved, `false` otherwise.
     *         Returns `false` if the placement does not exist.
     */
    @JvmStatic
    fun shouldPreserveGameAudio(placementID: String): Boolean {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        audioAdUnit?.let {
            // The return inside let exits the function; display banner keys and unknown keys both
            // fall through to false.
            return audioAdUnit.isZeroVolumeAd()
        }
        return false
    }

    /**
     * Show the loaded ad.
     */
    @JvmStatic
    fun showAd(placementID: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            // Audio units are shown without logging. Display banners are tried only when no audio
            // unit holds the key.
            audioAdUnit.showAd()
            return
        }

        synchronized(displayBannerLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit == null) {
                AppLog.w("showAd failed, ${describePlacement(placementID)} has not been created.")
                return
            }

            AppLog.i("Showing ad for ${describePlacement(placementID)}.")
            // Called while displayBannerLock is held, like the other banner operations in this
            // object.
            displayBannerAdUnit.showAd()
        }
    }

    /**
     * Suspend an active ad associated with the given placement ID.
     *
     * @param placementID The unique identifier for the ad placement.
     */
    @JvmStatic
    fun suspendAd(placementID: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("SuspendAd failed, placement doesn't exist")
            return
        }
        // Audio units only; resumeAd is its counterpart and also looks only in the audio map.
        audioAdUnit.suspendAd()
    }

    /**
     * Track when an ad show is blocked.
     */
    @JvmStatic
    fun trackAdShowBlocked(placementID: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("TrackAdShowBlocked failed, placement doesn't exist")
            return
        }
        // Audio units only; an unknown or banner-only key just logs the warning.
        audioAdUnit.trackAdShowBlocked()
    }

    /**
     * Track a rewarded offer.
     */
    @JvmStatic
    fun trackRewardedOffer(placementID: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit == null) {
            AppLog.w("TrackRewardedOffer failed, placement doesn't exist")
            return
        }
        // Same lookup and warning pattern as trackAdShowBlocked.
        audioAdUnit.trackRewardedOffer()
    }

    /**
     * Returns early when the existing unit is tied to the same activity instance, keeping its
     * settings. Otherwise the old unit is released and its entry dropped, then a new unit is built
     * and stored under adUnitsLock and given the stored audio listener.
     */
    private fun createAdUnit(activity: Activity, adType: InternalPlacementType, placementID: String) {
        // Only an alias to the same map, not a copy, so writes through it change adUnits.
        val preparedAdUnits = adUnits
        val audioAdUnit = synchronized(adUnitsLock) { preparedAdUnits[placementID] }
        if (audioAdUnit != null) {
            // activityRef is read through get(), and the result is compared by identity with the
            // new activity.
            val previousActivity = audioAdUnit.activityRef.get()
            if (previousActivity == activity) return

            // The old unit is released before the replacement is built, so a key never maps to two
            // live audio units.
            audioAdUnit.release()
            synchronized(adUnitsLock) { preparedAdUnits.remove(placementID) }
        }

        synchronized(adUnitsLock) {
            val newAdUnit = AdUnit(activity, adType, placementID)
            preparedAdUnits.put(placementID, newAdUnit)
            // Applied while the lock is still held, so a concurrent setAudioListener call is seen
            // either here or in its own loop over the map.
            newAdUnit.setAudioAdListener(this.audioAdListener)
        }
    }

    /**
     * Returns the text before the first "*": "123*4" gives "123", "a*b*c" gives "a", and a key
     * without "*" is returned unchanged.
     */
    private fun getPlacementId(placementId: String): String {
        return if (placementId.contains("*")) {
            placementId.split("*").first()
        } else {
            placementId
        }
    }

    /**
     * Used only for log text. "123*4" gives "placementID: 123, instance(4)"; "123*" gives an empty
     * instance(); with "a*b*c" only "a" and "b" appear.
     */
    private fun describePlacement(placementId: String): String {
        return if (placementId.contains("*")) {
            val parts = placementId.split("*")
            "placementID: ${parts[0]}, instance(${parts[1]})"
        } else {
            "placementID: $placementId"
        }
    }

    private fun loadPendingAds() {
        synchronized(displayBannerLock) {
            // Iterates over a snapshot so that removing entries inside the loop does not change
            // the set being iterated. The whole replay holds displayBannerLock, so no loadAd can
            // park a request midway.
            val pendingPlacementsCopy = pendingLoadRequests.toSet()
            for (placement in pendingPlacementsCopy) {
                val displayBannerAdUnit = displayBannerAdUnits[placement]
                // An entry whose banner unit no longer exists is skipped and stays in
                // pendingLoadRequests.
                if (displayBannerAdUnit != null) {
                    AppLog.d("Created new DisplayBannerAdUnit for ${describePlacement(placement)}.")
                    AppLog.i("Loading ad for ${describePlacement(placement)}.")
                    displayBannerAdUnit.loadAd()
                    // Removed only after loadAd has been called, so each parked placement is
                    // loaded exactly once per successful initialization.
                    pendingLoadRequests.remove(placement)
                }
            }
        }
    }
}
