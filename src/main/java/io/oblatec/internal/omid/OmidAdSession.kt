/*
 * Wraps one Open Measurement session for a native display ad and never lets a library failure
 * escape, logging each one at debug level instead. createAdSession builds the session and its
 * event emitter from the measurement script and the verification resources. The caller then
 * registers the view, starts the session, sends the loaded and impression events, and finally
 * calls stopSession. The session, events and view live in atomic references that the methods
 * share. Changes to the session and events happen under the instance lock, and calls made when
 * there is no session or no events do nothing.
 */
package io.oblatec.internal.omid

import android.os.Handler
import android.os.Looper
import android.view.View

import com.iab.omid.library.odeeoio.adsession.AdEvents
import com.iab.omid.library.odeeoio.adsession.AdSession
import com.iab.omid.library.odeeoio.adsession.AdSessionConfiguration
import com.iab.omid.library.odeeoio.adsession.AdSessionContext
import com.iab.omid.library.odeeoio.adsession.CreativeType
import com.iab.omid.library.odeeoio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.odeeoio.adsession.ImpressionType
import com.iab.omid.library.odeeoio.adsession.Owner
import com.iab.omid.library.odeeoio.adsession.Partner
import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource

import io.oblatec.internal.countdown.DispatcherProvider
import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.internal.data.AdVerification

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal interface OmidAdSession {
    fun createAdSession(verifications: List<AdVerification> = emptyList())
    fun registerAdView(view: View)
    fun addFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.OTHER
    )
    fun start()
    fun loadedEvent()
    fun impressionOccurredEvent()
    fun stopSession()

    /**
     * The atomic references start empty and can be injected. One instance holds at most one live
     * session; once stopSession clears it, a later createAdSession can build a new one.
     */
    class DefaultOmidAdSession(
        private val logger: Logger,
        private val resourceProvider: ResourceProvider,
        private val omidJsProvider: OmidJsProvider,
        private val verificationResourceProvider: VerificationResourceProvider,
        private val partner: Partner = Partner.createPartner("odeeoio", "v3.12.3+454-0bc2138c-release"),
        private val adSessionRef: AtomicReference<AdSession?> = AtomicReference(null),
        private val adEventsRef: AtomicReference<AdEvents?> = AtomicReference(null),
        private val adViewRef: AtomicReference<View?> = AtomicReference(null),
        private val dispatcherProvider: DispatcherProvider,
        private val coroutineScope: CoroutineScope = CoroutineScope(dispatcherProvider.io),
    ) : OmidAdSession {

        @Synchronized
        override fun createAdSession(verifications: List<AdVerification>) {
            // While a session exists, another call is ignored, even one with different
            // verifications.
            if (adSessionRef.get() != null) return
            try {
                // If the script or the resources fail to load, the error is caught below and both
                // references stay null.
                val omidJs = omidJsProvider.getOmidJs()
                val verificationResources = verificationResourceProvider.prepareVerificationResources(verifications)
                loadSession(omidJs, verificationResources)
            } catch (e: Exception) {
                logger.debug(e, "Failed to create ad session")
            }
        }

        @Synchronized
        private fun loadSession(
            omidJs: String,
            verificationResources: List<VerificationScriptResource>
        ) {
            // The check is repeated here. The lock is reentrant, so this nested synchronized call
            // from createAdSession does not block.
            if (adSessionRef.get() != null) return
            val adSessionConfiguration = try {
                // Impressions are counted at begin-to-render and owned natively. Owner.NONE means
                // no media-event owner, which fits display with no video playback.
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.NATIVE_DISPLAY,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NONE,
                    false,
                )
            } catch (e: Exception) {
                logger.debug(e, "Unable to create AdSessionConfiguration for Native Display")
                return
            }

            val adSessionContext = try {
                // The two nulls are the content URL and the custom reference data.
                AdSessionContext.createNativeAdSessionContext(
                    partner,
                    omidJs,
                    verificationResources,
                    null,
                    null,
                )
            } catch (e: Exception) {
                logger.debug(e, "Unable to create Native AdSessionContext")
                return
            }

            // If creation fails, the method returns before anything is stored, so other methods
            // keep seeing no session.
            val session = try {
                AdSession.createAdSession(
                    adSessionConfiguration,
                    adSessionContext,
                )
            } catch (e: Exception) {
                logger.debug(e, "Unable to create AdSession")
                null
            } ?: return

            // If this fails, events stay null but the session is still stored. start and
            // registerAdView then work, while loadedEvent and impressionOccurredEvent do nothing.
            val events = try {
                AdEvents.createAdEvents(session)
            } catch (e: Exception) {
                logger.debug(e, "Unable to create AdEvents")
                null
            }

            // Both references are set only at the end, so no other locked method sees a partly
            // built session.
            adSessionRef.set(session)
            adEventsRef.set(events)
        }

        override fun registerAdView(view: View) {
            synchronized(this) {
                // The view is stored even when no session exists yet, which lets stopSession
                // schedule clearing it later.
                adViewRef.set(view)
                adSessionRef.get()?.let {
                    try {
                        it.registerAdView(view)
                    } catch (e: Exception) {
                        logger.debug(e, "Unable to re-register ad view")
                    }
                }
            }
        }

        override fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose) {
            synchronized(this) {
                adSessionRef.get()?.let {
                    try {
                        // The null is the optional detailed reason for the obstruction.
                        it.addFriendlyObstruction(view, purpose, null)
                    } catch (e: Exception) {
                        logger.debug(e, "Unable to add friendly obstruction")
                    }
                }
            }
        }

        override fun start() {
            synchronized(this) {
                try {
                    adSessionRef.get()?.start()
                } catch (e: Exception) {
                    logger.debug(e, "Unable to start OMID session")
                }
            }
        }

        override fun loadedEvent() {
            synchronized(this) {
                try {
                    // The library throws if an event is sent before start. That error is only
                    // logged here.
                    adEventsRef.get()?.loaded()
                } catch (e: Exception) {
                    logger.debug(e, "Unable to send OMID loaded event")
                }
            }
        }

        override fun impressionOccurredEvent() {
            synchronized(this) {
                try {
                    adEventsRef.get()?.impressionOccurred()
                } catch (e: Exception) {
                    logger.debug(e, "Unable to send OMID impression event")
                }
            }
        }

        override fun stopSession() {
            // The view is read before finishing so the delayed clear targets the view that was
            // registered at stop time.
            val adView = adViewRef.get()
            finishSession()
            // If view B is registered 500 ms after stopping with view A, the 1000 ms compareAndSet
            // finds B and leaves it in place.
            adView?.let {
                // Clears the view reference later unless another view was registered in the meantime.
                Handler(Looper.getMainLooper()).postDelayed({ adViewRef.compareAndSet(adView, null) }, 1000)
            }
        }

        @Synchronized
        private fun finishSession() {
            try {
                // getAndSet empties the reference before finish runs. So even if finish throws,
                // the session is gone and a fresh one can be created.
                adSessionRef.getAndSet(null)?.finish()
            } catch (e: Exception) {
                logger.debug(e, "Unable to finish OMID session")
            } finally {
                // The events are cleared whether or not finish succeeded, so late event calls
                // become no-ops.
                adEventsRef.set(null)
            }
        }
    }
}
